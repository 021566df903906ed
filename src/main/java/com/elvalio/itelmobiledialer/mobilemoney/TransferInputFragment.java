/*
 * Collects transfer details through three cascading spinners for country, transaction type and
 * account type, plus three text fields, and copies them into the shared response holder. onResume
 * registers the bank-list receiver and fills the country spinner at once from
 * MoneyTransferActivity.transferList. After that each step opens a progress message for the next
 * stage, and showTransactionTypes and showAccountTypes refill the lower spinners when called with
 * new lists. The adapters wrap the fragment's own lists, so those lists are changed in place and
 * then notifyDataSetChanged is called. One progress dialog is tracked, in a static field that
 * MoneyTransferReceiver also dismisses.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

import java.util.ArrayList;

public final class TransferInputFragment extends Fragment {
    /**
     * This is cleared together with accountTypes each time the account spinner is refilled.
     */
    ArrayList<String> accountTypeIds;
    /**
     * Holds one inner list for each entry of transactionTypeNames, matched by index; for example,
     * the account types for transactionTypeNames.get(2) are at index 2, so both lists must keep
     * the same order.
     */
    ArrayList<ArrayList<String>> accountTypesByTransactionType;
    /**
     * This is the backing list of accountTypeAdapter, so change it in place; assigning a new list
     * would leave the adapter showing the old one.
     */
    ArrayList<String> accountTypes;
    ArrayAdapter<String> accountTypeAdapter;

    Spinner accountTypeSpinner;
    EditText amountField;
    EditText notificationNumberField;
    /**
     * Holds the raw names as received; they are copied into transactionTypes for display and
     * searched by showAccountTypes to find the index into accountTypesByTransactionType.
     */
    ArrayList<String> transactionTypeNames;
    private Button submitButton;
    private BroadcastReceiver bankListReceiver;

    int selectedAccountTypeIndex = 0;

    ArrayList<String> transactionTypes;
    EditText transactionNumberField;
    int selectedTransactionTypeIndex = 0;

    private ArrayList<String> countryNames;
    private ArrayAdapter<String> countryAdapter;

    private Spinner countrySpinner;
    /**
     * saveTransferDetails stores this as text; it stays 0 unless something else updates it.
     */
    int countryId = 0;
    ArrayAdapter<String> transactionTypeAdapter;

    BalanceCheckTask accountTypeTask;
    private TransferTask transferTask;
    Spinner transactionTypeSpinner;
    Handler handler;

    String amount = "";
    /**
     * saveTransferDetails reads transactionNumber and notificationNumber from these fields rather
     * than from their EditTexts, but takes amount directly from amountField.
     */
    String transactionNumber = "";
    String notificationNumber = "";

    /**
     * This is static so MoneyTransferReceiver can dismiss it when the amount info arrives; each
     * showProgress call replaces the reference held here.
     */
    public static ProgressDialog progressDialog;

    /**
     * An AsyncTask can be executed only once, so each fetch makes a new task.
     */
    public TransferInputFragment() {
        accountTypeTask = new BalanceCheckTask(this, (byte) 0);
        transferTask = new TransferTask(this, (byte) 0);
        bankListReceiver = new BankListReceiver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.money_transfer_input_layout, container, false);
        // The lists are recreated with each view, before the adapters below wrap them, so a
        // rebuilt view starts empty.
        countryNames = new ArrayList<String>();
        transactionTypes = new ArrayList<String>();
        accountTypes = new ArrayList<String>();
        accountTypeIds = new ArrayList<String>();
        transactionTypeNames = new ArrayList<String>();
        accountTypesByTransactionType = new ArrayList<ArrayList<String>>();

        transactionNumberField = (EditText)v.findViewById(R.id.transaction_number);
        amountField = (EditText)v.findViewById(R.id.amount);
        notificationNumberField = (EditText)v.findViewById(R.id.notification_number);

        countrySpinner = (Spinner)v.findViewById(R.id.country_name);
        countryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, countryNames);
        countrySpinner.setAdapter(countryAdapter);

        transactionTypeSpinner = (Spinner)v.findViewById(R.id.transaction_type);
        transactionTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, transactionTypes);
        transactionTypeSpinner.setAdapter(transactionTypeAdapter);

        accountTypeSpinner = (Spinner)v.findViewById(R.id.account_type);
        accountTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, accountTypes);
        accountTypeSpinner.setAdapter(accountTypeAdapter);

        countrySpinner.setOnItemSelectedListener(new CountrySelectListener(this));
        transactionTypeSpinner.setOnItemSelectedListener(new TransactionTypeSelectListener(this));
        accountTypeSpinner.setOnItemSelectedListener(new AccountTypeSelectListener(this));

        submitButton = (Button)v.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new InputClickListener(this));

        return v;
    }

    /**
     * A fresh TransferTask is built for every call so that repeated submits can each execute.
     */
    public void requestTransfer() {
        transferTask = new TransferTask(this, (byte) 0);
        transferTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        handler = new Handler();

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Connector.BANK_LIST_ACTION);
        // Registered here and unregistered in onPause, so the two calls must stay paired to avoid a
        // leaked receiver.
        getActivity().registerReceiver(bankListReceiver, intentfilter);

        // populateCountries dismisses this dialog right away, because the receiver sets
        // transferList before the input page is shown.
        showProgress("Fetching country list");
        populateCountries();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(bankListReceiver);
    }

    void showProgress(String message) {
        progressDialog = ProgressDialog.show(getActivity(), "", "", true);
        progressDialog.setContentView(R.layout.custom_progress_dialog_layout);
        progressDialog.setCancelable(true);

        TextView messageText = (TextView)progressDialog.findViewById(R.id.message_progress_dialog);
        messageText.setText(message);
    }

    /**
     * Reads MoneyTransferActivity.transferList, so it must be set by this point or size() throws.
     * It ends by opening the "Fetching transaction types" dialog, which stays up until
     * showTransactionTypes dismisses it.
     */
    private void populateCountries() {
        dismissProgress();

        for(int i = 0; i < MoneyTransferActivity.transferList.size(); i++) {
            countryNames.add(MoneyTransferActivity.transferList.get(i).getName());
        }
        countryAdapter.notifyDataSetChanged();
        countrySpinner.setSelection(0);

        showProgress("Fetching transaction types");
    }

    /**
     * The field is set to null after dismissing, so a second call does nothing.
     */
    static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Refills the transaction type spinner from the received names
    void showTransactionTypes() {
        // The list is cleared before the null check, so a null or empty name list leaves the
        // spinner empty rather than showing old entries.
        transactionTypes.clear();
        dismissProgress();
        if (transactionTypeNames != null && transactionTypeNames.size() > 0) {
            for (int i = 0; i < transactionTypeNames.size(); i++) {
                transactionTypes.add(transactionTypeNames.get(i));
            }
        }
        transactionTypeAdapter.notifyDataSetChanged();
        transactionTypeSpinner.setSelection(0);
        // This dialog stays open until showAccountTypes dismisses it.
        showProgress("Fetching account types");
    }

    // Refills the account type spinner with the types listed for the given transaction type
    void showAccountTypes(String transactionType) {
        accountTypes.clear();
        accountTypeIds.clear();
        dismissProgress();
        // Ends as the index of the first name equal to transactionType, or -1 when there is none;
        // for example, names [A, B] with "B" give 1.
        int index = -1;
        for (int i = 0; i < transactionTypeNames.size(); i++) {
            if (transactionTypeNames.get(i).equals(transactionType)) {
                index = i;
                break;
            }
        }
        // With no match the account lists stay empty and a toast is shown instead of refreshing
        // the spinner.
        if (index == -1) {
            Toast.makeText(getActivity(), "No service types found", Toast.LENGTH_SHORT).show();
        } else {
            if (accountTypesByTransactionType != null && accountTypesByTransactionType.size() > 0) {
                // The outer list must hold an entry at the matched index, or get throws
                // IndexOutOfBoundsException.
                ArrayList<String> types = accountTypesByTransactionType.get(index);
                if (types.size() > 0) {
                    for (int i = 0; i < types.size(); i++) {
                        accountTypes.add(types.get(i));
                    }
                }
            }
            accountTypeAdapter.notifyDataSetChanged();
            accountTypeSpinner.setSelection(0);
        }
    }

    // Copies the entered transfer details into the shared response holder
    void saveTransferDetails() {
        MoneyTransferActivity.responseHandler.countryId = String.valueOf(countryId);
        // getSelectedItem returns null on an empty spinner, so both spinners need at least one
        // item when this runs.
        MoneyTransferActivity.responseHandler.accountType = accountTypeSpinner.getSelectedItem().toString();
        MoneyTransferActivity.responseHandler.transactionType = transactionTypeSpinner.getSelectedItem().toString();
        MoneyTransferActivity.responseHandler.amount = amountField.getText().toString();
        MoneyTransferActivity.responseHandler.transactionNumber = transactionNumber;
        MoneyTransferActivity.responseHandler.notificationNumber = notificationNumber;
    }

    /**
     * Like requestTransfer, this builds a fresh BalanceCheckTask on every call before executing
     * it.
     */
    void runAccountTypeTask() {
        accountTypeTask = new BalanceCheckTask(this, (byte) 0);
        accountTypeTask.execute();
    }

}
