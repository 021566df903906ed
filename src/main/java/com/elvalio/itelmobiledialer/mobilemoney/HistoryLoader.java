/*
 * Loads the transfer history cursor from DatabaseHelper for the log fragment's loader, off the UI
 * thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;

final class HistoryLoader extends CursorLoaderBase {
    private final MoneyTransferLogFragment fragment;

    HistoryLoader(final MoneyTransferLogFragment fragment, final Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor history = null;
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(this.fragment.getActivity());
            history = dbHelper.getHistoryCursor();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (history != null) {
            // Forces the query to run here on the background thread rather than on first access in
            // the UI thread; only a non-null cursor is registered against the history URI.
            history.getCount();
            registerNotificationUri(history, DatabaseHelper.historyUri);
        }
        return history;
    }
}
