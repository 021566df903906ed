package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fills the input screen's transaction types, and their account types, from the bank list that
 * arrived for the chosen country.
 */
final class BankListReceiver extends BroadcastReceiver {
    private final TransferInputFragment fragment;

    BankListReceiver(TransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The list comes from the connector, not the intent, so it must be set before the
        // broadcast.
        BankList bankList = MoneyTransferActivity.connector.bankList;
        fragment.transactionTypeNames.clear();
        // Both lists are refilled together, so index i still pairs a transaction type with its
        // account types.
        fragment.accountTypesByTransactionType.clear();
        fragment.transactionTypeNames.addAll(bankList.transactionTypes);
        fragment.accountTypesByTransactionType.addAll(bankList.accountTypes);
        fragment.showTransactionTypes();
    }
}
