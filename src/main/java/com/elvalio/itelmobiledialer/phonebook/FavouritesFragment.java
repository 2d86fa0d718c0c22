/*
 * Builds its list in memory. Every number in ContactManager's messaging people is looked up in the
 * phone book, and each matched contact is added once. It re-queries whenever a presence broadcast
 * arrives between onCreate and onDestroy. Otherwise it behaves like AllContactsFragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.ContactManager;

import java.util.HashSet;

/** Phone book page "Subscribed numbers": the contacts whose numbers are among the messaging people. */
public class FavouritesFragment extends AllContactsFragment {
    // presence that reaches the app while the page is open adds its messaging people
    private final BroadcastReceiver presence = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SIPProvider sends presence, message and group broadcasts on this action; only the
            // presence ones trigger a refresh.
            if (intent.hasExtra("presence"))
                refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(presence, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presence);
        super.onDestroy();
    }

    @Override
    Cursor query(Context ctx) {
        // A MatrixCursor over COLUMNS keeps the column positions that AllContactsFragment reads on
        // tap.
        MatrixCursor result = new MatrixCursor(COLUMNS);
        // Holds contact ids already added, so two numbers of the same contact still give one row.
        HashSet<String> ids = new HashSet<String>();
        Cursor people = ContactManager.getInstance(ctx).getPeople();
        while (people.moveToNext()) {
            String number = people.getString(people.getColumnIndex("number"));
            // PhoneLookup matches the number to contacts. Only the first match is used, and
            // numbers not in the phone book add nothing.
            Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), COLUMNS, null, null, null);
            if (c != null) {
                if (c.moveToFirst() && ids.add(c.getString(0))) {
                    result.addRow(new Object[]{c.getLong(0), c.getString(1), c.getString(2)});
                }
                c.close();
            }
        }
        people.close();
        return result;
    }
}
