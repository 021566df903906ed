/*
 * Runs the balance check off the UI thread. It opens the shared connection if needed and sends the
 * request for the fragment's selected country. If no connection can be made, it hides the progress
 * dialog and posts an error toast to the fragment's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class BalanceCheckTask extends AsyncTask {
    final TransferInputFragment fragment;

    private BalanceCheckTask(final TransferInputFragment fragment) {
        super();
        this.fragment = fragment;
    }

    BalanceCheckTask(final TransferInputFragment fragment, byte unused) {
        this(fragment);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        if (!MoneyTransferActivity.connector.isConnected()) {
            MoneyTransferActivity.connector.connect();
        }
        if (MoneyTransferActivity.connector.isConnected()) {
            // A countryId of zero or below sends nothing, and the progress dialog is left as it
            // is.
            if (this.fragment.countryId > 0) {
                TransferRequests.checkBalance(MoneyTransferActivity.connector.getSocket(), Connector.loginId, Connector.password, String.valueOf(this.fragment.countryId));
            }
        } else {
            Connector.progressDialog.dismiss();
            this.fragment.handler.post(new BalanceErrorToast(this));
        }
        return null;
    }
}
