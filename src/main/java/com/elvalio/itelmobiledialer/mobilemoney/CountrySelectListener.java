/*
 * On a country pick, stores its numeric id and starts fetching that country's bank list.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * Fetches the bank list of the chosen country.
 */
final class CountrySelectListener implements AdapterView.OnItemSelectedListener {
    private final TransferInputFragment fragment;

    CountrySelectListener(TransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes MoneyTransferActivity.transferList; a non-numeric id throws
        // NumberFormatException.
        fragment.countryId = Integer.parseInt(MoneyTransferActivity.transferList.get(position).id);
        fragment.runAccountTypeTask();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
