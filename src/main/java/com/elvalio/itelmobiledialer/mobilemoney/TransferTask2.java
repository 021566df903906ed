/*
 * Sends the transfer confirmation on a background thread, connecting first if needed, using the
 * shared responseHandler fields and the Connector credentials. When the connection cannot be made
 * it dismisses both the Connector and ConfirmationFragment progress dialogs, so both must be
 * non-null then. It then posts a failure toast through the fragment's handler, which was created
 * on the UI thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;

final class TransferTask2 extends AsyncTask {
    final ConfirmationFragment fragment;

    private TransferTask2(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The byte argument is ignored; it only selects this package-visible constructor.
     */
    TransferTask2(ConfirmationFragment fragment, byte unused) {
        this(fragment);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        if (!MoneyTransferActivity.connector.isConnected()) {
            MoneyTransferActivity.connector.connect();
        }
        if (MoneyTransferActivity.connector.isConnected()) {
            TransferRequests.sendConfirmation(MoneyTransferActivity.connector.getSocket(),
                    Connector.loginId, Connector.password,
                    MoneyTransferActivity.responseHandler.countryId,
                    MoneyTransferActivity.responseHandler.transactionType,
                    MoneyTransferActivity.responseHandler.accountType,
                    MoneyTransferActivity.responseHandler.transactionNumber,
                    MoneyTransferActivity.responseHandler.amount);
        } else {
            Connector.progressDialog.dismiss();
            ConfirmationFragment.progressDialog.dismiss();
            fragment.handler.post(new TransferFailedToast2(this));
        }

        return null;
    }
}
