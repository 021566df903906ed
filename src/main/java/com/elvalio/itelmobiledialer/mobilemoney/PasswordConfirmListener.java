/*
 * Compares the text typed into the confirmation dialog with the "password" entry of the
 * "MobileDialer" preferences. On a match it closes the dialog, shows a custom progress dialog and
 * starts the transfer. A mismatch shows only a toast and leaves the dialog open for another try.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

final class PasswordConfirmListener implements View.OnClickListener {
    final ConfirmationFragment fragment;

    PasswordConfirmListener(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        SharedPreferences sp = fragment.getActivity().getSharedPreferences("MobileDialer", 0);
        String password = sp.getString("password", "");
        if (fragment.passwordField.getText().toString().equals(password)) {
            fragment.passwordDialog.dismiss();
            // This is stored in the static field before startTransfer so that TransferTask2 and
            // MoneyTransferReceiver can dismiss it later.
            ConfirmationFragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "", "", true);
            ConfirmationFragment.progressDialog.setContentView(R.layout.custom_progress_dialog_layout);
            TextView messageText = (TextView) ConfirmationFragment.progressDialog.findViewById(R.id.message_progress_dialog);
            messageText.setText("Money transfer initiated. Please wait.");
            fragment.startTransfer();
        } else {
            Toast.makeText(fragment.getActivity(), "password is not correct!!", Toast.LENGTH_LONG).show();
        }
    }
}
