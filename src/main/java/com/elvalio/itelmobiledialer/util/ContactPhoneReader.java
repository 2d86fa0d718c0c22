/*
 * Turns a contact URI into a list: the first element is the contact's display name and the rest
 * are that contact's numbers from ContactDataHelper. One shared instance with no state serves all
 * callers.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

/** Reads a picked contact: its display name, then its numbers. */
public final class ContactPhoneReader {
    private static final ContactPhoneReader INSTANCE = new ContactPhoneReader();

    public static ContactPhoneReader getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an empty list when the query gives no cursor or no row. Only the first row is read:
     * column 1 is the name and column 0 is the id passed on.
     */
    public List<String> getPhoneNumbers(Context ctx, Uri contactUri) {
        List<String> result = new ArrayList<String>();
        Cursor c = ctx.getContentResolver().query(contactUri, new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                result.add(c.getString(1));
                result.addAll(ContactDataHelper.getPhoneNumbers(ctx, c.getString(0)));
            }
            c.close();
        }
        return result;
    }
}
