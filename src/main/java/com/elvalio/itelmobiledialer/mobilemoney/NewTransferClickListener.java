/*
 * Starts a new transfer from the log screen by asking the hosting MoneyTransferActivity to reload
 * the balance, which runs a fresh balance task.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class NewTransferClickListener implements View.OnClickListener {
    private final MoneyTransferLogFragment fragment;

    NewTransferClickListener(final MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ((MoneyTransferActivity) this.fragment.getActivity()).reloadBalance();
    }
}
