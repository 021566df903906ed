/*
 * Shows the saved transfer history and the new-transfer and cancel buttons. initLoader creates a
 * HistoryLoader, and its cursor arrives in onLoadFinished. There it is wrapped in a HistoryAdapter
 * grouped by the date column, and a reset detaches the adapter. Each resume also hands the
 * database's pending requests to the hosting MoneyTransferActivity, so the fragment must be hosted
 * by that activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.util.TimestampStore;
import com.elvalio.mobiledialer.nahida_telecom.nahida_telecom.R;

public final class MoneyTransferLogFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private DatabaseHelper dbHelper;

    private Handler uiHandler;

    private ListView historyList;
    private ImageButton newTransferButton;
    private ImageButton cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_log, container, false);
        this.dbHelper = DatabaseHelper.getInstance(getActivity());
        this.uiHandler = new Handler();

        historyList = (ListView) view.findViewById(R.id.money_transfer_history);
        newTransferButton = (ImageButton) view.findViewById(R.id.new_money_transfer);
        newTransferButton.setOnClickListener(new NewTransferClickListener(this));
        cancelButton = (ImageButton) view.findViewById(R.id.cancel_money_transfer);
        cancelButton.setOnClickListener(new CancelClickListener(this));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only one this fragment creates, and its callbacks are this fragment.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter so the list no longer holds the cursor the loader is releasing.
        this.historyList.setAdapter(null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        HistoryAdapter adapter = new HistoryAdapter(this, (Cursor) data, "date");
        this.historyList.setAdapter(adapter);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new HistoryLoader(this, getActivity());
    }

    @Override
    public void onResume() {
        TimestampStore.record();
        MoneyTransferActivity activity = ((MoneyTransferActivity) getActivity());
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
        // Every resume sends all pending requests again through a new task, whether or not the
        // list has changed.
        String[] pendingRequests = dbHelper.getPendingRequests();
        activity.executeRequest(pendingRequests);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        // super.onResume runs last, after the timestamp is recorded and the requests are started.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
