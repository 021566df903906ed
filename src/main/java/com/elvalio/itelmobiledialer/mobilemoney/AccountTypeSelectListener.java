/*
 * Records which account type is picked in the transfer input screen.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * Keeps the chosen account type.
 */
final class AccountTypeSelectListener implements AdapterView.OnItemSelectedListener {
    private final TransferInputFragment fragment;

    AccountTypeSelectListener(TransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is the index into the account types shown for the current transaction type.
        fragment.selectedAccountTypeIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
