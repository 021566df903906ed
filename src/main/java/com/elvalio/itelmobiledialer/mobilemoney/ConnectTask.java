/*
 * Connects the shared connector if needed and sends the login id on a background thread; on
 * failure it dismisses the shared Connector progress dialog and posts a connection-closed toast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class ConnectTask extends AsyncTask {
    final MoneyTransferActivity activity;

    private ConnectTask(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is ignored; it only selects this package-visible constructor.
     */
    ConnectTask(MoneyTransferActivity activity, byte unused) {
        this(activity);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        if (!MoneyTransferActivity.connector.isConnected()) {
            MoneyTransferActivity.connector.connect();
        }
        if (MoneyTransferActivity.connector.isConnected()) {
            TransferRequests.sendLogin(MoneyTransferActivity.connector.getSocket(), Connector.loginId);
        } else {
            Connector.progressDialog.dismiss();
            activity.handler.post(new ConnectTaskToast(this));
        }
        return null;
    }
}
