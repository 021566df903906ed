/*
 * One SQLite database, opened through a process-wide singleton, holds two tables: transfers and
 * messages. Transfer inserts and status updates notify historyUri. A cursor registered on that
 * Uri, as CursorLoaderBase does, is then reloaded. Message writes send no notification.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's database: the money-transfer history and the message log. A change to the history
 * notifies historyUri so its list reloads.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The Uri history cursors are registered on and that transfer writes notify.
     */
    public static final Uri historyUri = Uri.parse("content://com.elvalio.itelmobiledialer/moneytransfer");

    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "mobiledialer.db", null, 1);
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold the caller's context.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Status is 0 for failed, 1 for success and 2 (Transaction.PENDING) while pending; amount
        // is stored as text.
        db.execSQL("CREATE TABLE moneytransfer (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER,"
                + " number TEXT, account TEXT, amount TEXT, date INTEGER, status INTEGER)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, groupid TEXT,"
                + " content TEXT, filepath TEXT, callid TEXT, timestamp INTEGER, direction INTEGER,"
                + " readstatus INTEGER, deliverystatus INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getHistoryCursor() {
        // Null columns select every column; rows come newest date first.
        return getReadableDatabase().query("moneytransfer", null, null, null, null, null, "date DESC");
    }

    /** The ids of the transfers that are neither successful (1) nor failed (0). */
    public String[] getPendingRequests() {
        // A row with status 2 matches; a row with NULL status does not, since the comparison
        // yields NULL. INTEGER affinity makes the text arguments compare as numbers.
        Cursor c = getReadableDatabase().query("moneytransfer", new String[]{"transactionid"},
                "status <> ? AND status <> ?", new String[]{"0", "1"}, null, null, null);
        // The array is sized from the row count before the loop fills it in query order.
        String[] ids = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getString(0);
        }
        c.close();
        return ids;
    }

    public void insertTransaction(Transaction transaction) {
        ContentValues values = new ContentValues();
        values.put("transactionid", transaction.transactionId);
        values.put("number", transaction.number);
        values.put("account", transaction.accountNumber);
        // Stored as the decimal text of the int, matching the TEXT column.
        values.put("amount", String.valueOf(transaction.amount));
        values.put("date", transaction.date);
        values.put("status", transaction.status);
        getWritableDatabase().insert("moneytransfer", null, values);
        // The notification reaches registered history cursors after the row is in.
        context.getContentResolver().notifyChange(historyUri, null);
    }

    public void updateStatus(long transactionId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Every row with that transactionid gets the status; if none match, nothing changes but
        // the notification is still sent.
        getWritableDatabase().update("moneytransfer", values, "transactionid = ?",
                new String[]{String.valueOf(transactionId)});
        context.getContentResolver().notifyChange(historyUri, null);
    }

    public void insertMessage(MessageEntry entry) {
        ContentValues values = new ContentValues();
        values.put("number", entry.number);
        values.put("groupid", entry.groupId);
        values.put("content", entry.content);
        values.put("filepath", entry.filePath);
        values.put("callid", entry.callId);
        values.put("timestamp", entry.timestamp);
        values.put("direction", entry.direction);
        values.put("readstatus", entry.readStatus);
        values.put("deliverystatus", entry.deliveryStatus);
        // The message log sends no change notification.
        getWritableDatabase().insert("messages", null, values);
    }

    /**
     * Sets the delivery status of every message row with this callid.
     */
    public void updateStatus(String callId, short status) {
        ContentValues values = new ContentValues();
        values.put("deliverystatus", status);
        getWritableDatabase().update("messages", values, "callid = ?", new String[]{callId});
    }
}
