/*
 * Remembers the chosen transaction type and shows its account types.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * Shows the account types of the chosen transaction type.
 */
final class TransactionTypeSelectListener implements AdapterView.OnItemSelectedListener {
    private final TransferInputFragment fragment;

    TransactionTypeSelectListener(TransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Kept so the later request can use the chosen index.
        fragment.selectedTransactionTypeIndex = position;
        // Takes the item at the same position of fragment.transactionTypes.
        fragment.showAccountTypes(fragment.transactionTypes.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
