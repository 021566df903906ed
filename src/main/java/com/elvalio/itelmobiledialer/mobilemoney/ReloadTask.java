/*
 * Connects the shared connector if needed, then calls the activity's requestBalance on this
 * background thread; if the connection still fails, it dismisses the Connector dialog and posts a
 * connection-closed toast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class ReloadTask extends AsyncTask {
    final MoneyTransferActivity activity;

    private ReloadTask(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    ReloadTask(MoneyTransferActivity activity, byte unused) {
        this(activity);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        if (!MoneyTransferActivity.connector.isConnected()) {
            MoneyTransferActivity.connector.connect();
        }
        if (MoneyTransferActivity.connector.isConnected()) {
            activity.requestBalance();
        } else {
            Connector.progressDialog.dismiss();
            activity.handler.post(new ReloadTaskToast(this));
        }
        return null;
    }
}
