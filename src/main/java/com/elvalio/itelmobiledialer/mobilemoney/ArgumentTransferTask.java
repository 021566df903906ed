/*
 * Sends a request built from a caller-supplied string array over the shared connector's socket on
 * a background thread, connecting first if needed. onPreExecute replaces the shared Connector
 * progress dialog on the UI thread before doInBackground runs. The dialog is dismissed here only
 * when the array is empty or the connection fails; otherwise it stays up for whatever handles the
 * reply.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class ArgumentTransferTask extends AsyncTask {
    final MoneyTransferActivity activity;
    private final String[] arguments;

    ArgumentTransferTask(MoneyTransferActivity activity, String[] arguments) {
        this.activity = activity;
        this.arguments = arguments;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        // Connects lazily; the second isConnected check below tells whether that attempt worked.
        if (!MoneyTransferActivity.connector.isConnected()) {
            MoneyTransferActivity.connector.connect();
        }
        if (MoneyTransferActivity.connector.isConnected()) {
            if (arguments.length > 0)
                TransferRequests.sendRequest(
                        MoneyTransferActivity.connector.getSocket(), arguments,
                        Connector.loginId, Connector.password);
            else Connector.progressDialog.dismiss();
        } else {
            Connector.progressDialog.dismiss();
            // The toast is posted through the activity's handler because a Toast must be shown
            // from the UI thread, not this worker thread.
            activity.handler.post(new TransferFailedToast(this));
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        // Connector.progressDialog must already be non-null here, because the old dialog is
        // dismissed without a check before a cancelable one replaces it.
        Connector.progressDialog.dismiss();
        Connector.progressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.getting_data),
                activity.getString(R.string.please_wait));
        Connector.progressDialog.setCancelable(true);
    }
}
