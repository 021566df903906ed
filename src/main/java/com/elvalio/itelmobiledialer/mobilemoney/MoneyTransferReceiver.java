/*
 * Handles the connector's broadcasts and moves the money-transfer screens forward by action. Each
 * broadcast first dismisses the Connector progress dialog, then copies the connector's parsed data
 * into MoneyTransferActivity's statics. The country list leads to the input page and the amount
 * info to the confirmation page. A transfer result is stored as a local Transaction before the
 * shared state is cleared and the report page is shown. Status replies update stored transactions.
 * The transfer and status branches each end by disconnecting.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.database.Transaction;

final class MoneyTransferReceiver extends BroadcastReceiver {
    final MoneyTransferActivity activity;
    MoneyTransferReceiver(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context,
                                Intent intent) {
        Log.d("MobileTopUpActivity", "BroadcastReceived for action  : "
                + intent.getAction());
        // This is dismissed for every action without a check, so Connector.progressDialog must be
        // non-null whenever a broadcast arrives.
        Connector.progressDialog.dismiss();

        if (intent.getAction().equals(Connector.COUNTRY_LIST_ACTION)) {
            MoneyTransferActivity.transferList = MoneyTransferActivity.connector.countryList;
            activity.showInputFragment();
        }
        else if (intent.getAction().equals(Connector.AMOUNT_ACTION)) {
            // This is stored before showConfirmFragment so the new fragment's cost field can read
            // it.
            MoneyTransferActivity.sessionHandler = MoneyTransferActivity.connector.amountInfo;
            if (TransferInputFragment.progressDialog != null) {
                TransferInputFragment.progressDialog.dismiss();
                TransferInputFragment.progressDialog = null;
            }
            activity.showConfirmFragment();
        }
        else if (intent.getAction().equals(Connector.MONEY_TRANSFER_ACTION)) {

            // The stored id is the server transaction id with the digits "012" appended, e.g. "57"
            // becomes 57012.
            Transaction transaction = new Transaction(Long
                    .parseLong(MoneyTransferActivity.connector.transferResult.transactionId + TransferRequests.ID_SUFFIX),
                    MoneyTransferActivity.responseHandler.transactionNumber,
                    MoneyTransferActivity.sessionHandler.accountNumber, Integer
                    .parseInt(MoneyTransferActivity.connector.transferResult.amount),
                    System.currentTimeMillis());
            DatabaseHelper.getInstance(activity).insertTransaction(transaction);

            // The transaction is built and inserted before these clears because it reads
            // responseHandler and sessionHandler.
            MoneyTransferActivity.sessionHandler.clear();
            MoneyTransferActivity.connector.clearData();
            MoneyTransferActivity.responseHandler.clear();

            if (ConfirmationFragment.progressDialog != null) {
                ConfirmationFragment.progressDialog.dismiss();
                ConfirmationFragment.progressDialog = null;
            }
            activity.showReportFragment();
            MoneyTransferActivity.connector.disconnect();
        }
        else if (intent.getAction().equals(Connector.CHECK_STATUS_ACTION)) {
            // Each entry's id and code are parsed as numbers, so a non-numeric value throws
            // NumberFormatException and stops the loop partway.
            for (ServiceType serviceType : MoneyTransferActivity.connector.statusHistory) {
                DatabaseHelper.getInstance(activity).updateStatus(Long.parseLong(serviceType.id), Integer.parseInt(serviceType.code));
            }
            MoneyTransferActivity.connector.disconnect();
        }
    }
}
