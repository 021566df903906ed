package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Looks a phone number up in the contacts provider.
 */
public final class ContactUtil {
    /** The contact's display name, or null when the number is no contact's. */
    public static String getContactName(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    /** The contact's photo, or null when there is none. */
    public static Uri getContactImageUri(Context context, String number) {
        String photo = lookup(context, number, PhoneLookup.PHOTO_URI);
        return photo == null ? null : Uri.parse(photo);
    }

    private static String lookup(Context context, String number, String column) {
        // The number is encoded so characters like '+' or '#' stay in one path segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        // query can return null, which is treated as no match.
        if (cursor == null) {
            return null;
        }
        try {
            // With several matching contacts only the first row is used. The cursor is closed
            // either way.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
