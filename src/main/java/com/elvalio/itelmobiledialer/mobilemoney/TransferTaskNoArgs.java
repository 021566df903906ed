/*
 * Sends a transfer-status check with the Connector credentials on a background thread, connecting
 * first if needed. On failure it dismisses the Connector dialog and posts a connection-closed
 * toast through the activity's handler. Before the background work starts, onPreExecute swaps in a
 * fresh cancelable progress dialog on the UI thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class TransferTaskNoArgs extends AsyncTask {
    final MoneyTransferActivity activity;

    private TransferTaskNoArgs(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    TransferTaskNoArgs(MoneyTransferActivity activity, byte unused) {
        this(activity);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        if (!MoneyTransferActivity.connector.isConnected()) {
            MoneyTransferActivity.connector.connect();
        }
        if (MoneyTransferActivity.connector.isConnected()) {
            TransferRequests.sendTransferCheck(MoneyTransferActivity.connector.getSocket(), Connector.loginId, Connector.password);
        } else {
            Connector.progressDialog.dismiss();
            activity.handler.post(new ConnectionClosedToast(this));
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // The current Connector dialog is dismissed without a null check before a cancelable
        // replacement is shown, so one must already exist when the task is executed.
        Connector.progressDialog.dismiss();
        Connector.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
        Connector.progressDialog.setCancelable(true);
    }

}
