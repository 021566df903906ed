/*
 * Shows the entered transfer details for review and runs the confirm step. onCreateView fills the
 * read-only fields from MoneyTransferActivity's static responseHandler and sessionHandler, so both
 * must be filled before this fragment's view is created. The password dialog built here has its OK
 * button handled by PasswordConfirmListener, which calls startTransfer on a match. The static
 * progressDialog is shared with that listener, TransferTask2 and MoneyTransferReceiver, which
 * dismisses it when the transfer result arrives.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

public final class ConfirmationFragment extends Fragment {
    /**
     * Created in onCreateView on the UI thread so TransferTask2 can post its failure toast back to
     * that thread.
     */
    Handler handler;
    private TextView amountView;
    private Button backButton;
    private TextView costView;
    private TextView accountTypeView;
    private TextView transactionNumberView;
    private TextView transactionTypeView;
    private TextView notificationNumberView;
    private Button confirmButton;
    /**
     * The receiver sets this back to null after dismissing it, so a null value means no transfer
     * dialog is showing.
     */
    public static ProgressDialog progressDialog;
    private TextView countryNameView;
    /**
     * Rebuilt on each view creation; its password field and OK button are looked up in the
     * dialog's own content, not in the fragment's view.
     */
    Dialog passwordDialog;
    EditText passwordField;
    private Button okButton;

    /**
     * An AsyncTask can be executed only once, so each startTransfer makes a new one.
     */
    private TransferTask2 transferTask = new TransferTask2(this, (byte) 0);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);

        handler = new Handler();

        countryNameView = (TextView)v.findViewById(R.id.country_name);
        transactionTypeView = (TextView)v.findViewById(R.id.transaction_type);
        accountTypeView = (TextView)v.findViewById(R.id.account_type);
        transactionNumberView = (TextView)v.findViewById(R.id.transaction_number);
        amountView = (TextView)v.findViewById(R.id.amount);
        costView = (TextView)v.findViewById(R.id.cost);
        notificationNumberView = (TextView)v.findViewById(R.id.notification_number);

        confirmButton = (Button)v.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new ConfirmClickListener(this));
        backButton = (Button)v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackClickListener(this));

        passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
        passwordField = (EditText)passwordDialog.findViewById(R.id.confirmation_password);
        okButton = (Button)passwordDialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new PasswordConfirmListener(this));

        transactionTypeView.setText(MoneyTransferActivity.responseHandler.transactionType);
        accountTypeView.setText(MoneyTransferActivity.responseHandler.accountType);
        transactionNumberView.setText(MoneyTransferActivity.responseHandler.transactionNumber);
        amountView.setText(MoneyTransferActivity.responseHandler.amount);
        // Cost is the only field read from sessionHandler, which the receiver fills from the
        // connector's amount reply before showing this page.
        costView.setText(MoneyTransferActivity.sessionHandler.cost);
        notificationNumberView.setText(MoneyTransferActivity.responseHandler.notificationNumber);
        // Shows the country id as text, for example "3", as stored by saveTransferDetails; no name
        // lookup happens here.
        countryNameView.setText(MoneyTransferActivity.responseHandler.countryId);

        return v;
    }

    /**
     * Each call overwrites the field with a new task, without cancelling any task that is still
     * running, so a retry after a failed attempt can execute.
     */
    public void startTransfer() {
        transferTask = new TransferTask2(this, (byte) 0);
        transferTask.execute();

    }
}
