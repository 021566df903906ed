package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * Asks for the password before the transfer is sent.
 */
final class ConfirmClickListener implements View.OnClickListener {
    private final ConfirmationFragment fragment;

    ConfirmClickListener(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Nothing is sent here; only the password dialog opens.
        fragment.passwordDialog.show();
    }
}
