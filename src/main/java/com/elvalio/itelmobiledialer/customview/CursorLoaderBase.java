/*
 * Keeps the last loaded Cursor, hands it to the started loader, and loads again when content
 * changes. A subclass loads the cursor and calls registerNotificationUri on it. The observer then
 * marks the loader changed. onStartLoading redelivers the kept cursor and reloads if a change was
 * flagged or nothing is kept. deliverResult swaps in each new cursor and closes the one it
 * replaces. onReset closes the kept cursor.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a Cursor in the background and loads again when the Uri it is registered on changes.
 */
public abstract class CursorLoaderBase extends AsyncTaskLoader<Cursor> {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public CursorLoaderBase(Context context) {
        super(context);
    }

    protected void registerNotificationUri(Cursor cursor, Uri uri) {
        // The ForceLoadContentObserver calls onContentChanged, which force-loads a started loader
        // or flags the change for takeContentChanged.
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Cursor data) {
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one is delivered, and never when it is the
        // same object, so a cursor in use is not closed.
        if (old != null && old != data) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged also clears the flag, so one change causes one reload.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Closing and clearing here makes the next start load afresh.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
