package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists a Cursor's rows under headers: a header (view type 1) starts each run of rows whose group
 * column, a date in milliseconds, falls on the same day; rows are view type 0.
 */
public abstract class CursorListAdapterBase extends BaseAdapter {
    protected final Cursor cursor;
    /** For each list position, how many headers come before it and so the row's cursor position. */
    protected final ArrayList<Integer> positionOffsets = new ArrayList<Integer>();
    /** For each list position, the header's text, or null at a row. */
    protected final ArrayList<String> headers = new ArrayList<String>();

    public CursorListAdapterBase(Cursor c, String groupColumn) {
        cursor = c;
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String last = null;
        // Groups are runs of rows, so the cursor must be sorted by the group column, or one day
        // gets several headers.
        for (c.moveToPosition(-1); c.moveToNext(); ) {
            // The day text uses the default locale and time zone.
            String group = format.format(new Date(c.getLong(c.getColumnIndex(groupColumn))));
            if (!group.equals(last)) {
                // The offset is list position minus cursor position. Rows on days A, A, B give H0
                // R1 R2 H3 R4 with offsets 0, 1, 1, 1, 2, so R4 reads cursor row 4 - 2 = 2.
                positionOffsets.add(headers.size() - c.getPosition());
                headers.add(group);
                last = group;
            }
            positionOffsets.add(headers.size() - c.getPosition());
            headers.add(null);
        }
    }

    @Override
    public int getCount() {
        return headers.size();
    }

    @Override
    public Object getItem(int position) {
        return headers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return headers.get(position) == null ? 0 : 1;
    }
}
