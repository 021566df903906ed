/*
 * Sends a money transfer off the UI thread. It connects the shared Connector if needed, prepares
 * the session handler, resets the response handler and saves the form details. It then sends a
 * transfer built from the fragment's country, spinner selections and amount. If no connection can
 * be made, it hides the progress dialog and posts a TransferErrorToast.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class TransferTask extends AsyncTask {
    final TransferInputFragment fragment;

    private TransferTask(final TransferInputFragment fragment) {
        super();
        this.fragment = fragment;
    }

    TransferTask(final TransferInputFragment fragment, byte unused) {
        this(fragment);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        if (!MoneyTransferActivity.connector.isConnected()) {
            MoneyTransferActivity.connector.connect();
        }
        if (MoneyTransferActivity.connector.isConnected()) {
            // These steps and the progress dismissal all happen before the transfer request is
            // sent.
            MoneyTransferActivity.sessionHandler.prepare();
            MoneyTransferActivity.responseHandler.reset();
            this.fragment.saveTransferDetails();
            this.fragment.dismissProgress();
            TransferRequests.transfer(MoneyTransferActivity.connector.getSocket(), Connector.loginId, Connector.password, String.valueOf(this.fragment.countryId), this.fragment.transactionTypeSpinner.getSelectedItem().toString(), this.fragment.accountTypeSpinner.getSelectedItem().toString(), this.fragment.amountField.getText().toString());
        } else {
            Connector.progressDialog.dismiss();
            this.fragment.handler.post(new TransferErrorToast(this));
        }
        return null;
    }
}
