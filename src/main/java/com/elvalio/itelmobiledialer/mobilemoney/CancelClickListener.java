/*
 * Handles the cancel button of the transfer log screen by acting as if the Back key were pressed
 * in the hosting activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    private final MoneyTransferLogFragment fragment;

    CancelClickListener(final MoneyTransferLogFragment moneyTransferLogFragment) {
        this.fragment = moneyTransferLogFragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.getActivity().onBackPressed();
    }
}
