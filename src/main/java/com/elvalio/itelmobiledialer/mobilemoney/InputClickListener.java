/*
 * Collects the transfer form fields into the fragment, then either starts the transfer with a
 * progress message or asks the user to fill in every field.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class InputClickListener implements View.OnClickListener {
    private final TransferInputFragment fragment;

    InputClickListener(final TransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.transactionNumber = this.fragment.transactionNumberField.getText().toString();
        this.fragment.amount = this.fragment.amountField.getText().toString();
        this.fragment.notificationNumber = this.fragment.notificationNumberField.getText().toString();
        // All three values must be non-empty; a field of only spaces still passes, because only
        // the length is checked.
        if (this.fragment.transactionNumber.length() > 0 && this.fragment.amount.length() > 0
                && this.fragment.notificationNumber.length() > 0) {
            // The transfer request is started first, and the progress message is shown after it.
            this.fragment.requestTransfer();
            this.fragment.showProgress("Checking balance and processing amount");
            return;
        }
        Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.please_fill_up_all_fields), Toast.LENGTH_SHORT).show();
    }
}
