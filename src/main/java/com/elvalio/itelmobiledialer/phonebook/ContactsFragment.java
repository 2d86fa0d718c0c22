/*
 * Same list and tap handling as AllContactsFragment, limited to starred contacts.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;

/** Phone book page "Favourites": the starred contacts. */
public class ContactsFragment extends AllContactsFragment {
    @Override
    Cursor query(Context ctx) {
        // STARRED=1 selects starred rows. The projection stays COLUMNS, so the inherited index
        // reads still work.
        return ctx.getContentResolver().query(Contacts.CONTENT_URI, COLUMNS, Contacts.STARRED + "=?", new String[]{"1"}, Contacts.DISPLAY_NAME);
    }
}
