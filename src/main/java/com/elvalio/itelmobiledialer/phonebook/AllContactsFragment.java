/*
 * Lists contacts from the contacts provider in a SimpleCursorAdapter, sorted by display name;
 * subclasses only swap the query. refresh() reruns query() into the same adapter. A tap copies the
 * row's id, name and lookup key into a Bundle for the hosting ShowDetailsHost.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/** Phone book page "All": every contact; a tap shows its details. */
public class AllContactsFragment extends ListFragment {
    /**
     * Code reads these columns by position: 0 is the id, 1 the name, 2 the lookup key. Both
     * onListItemClick and FavouritesFragment's rows rely on that order. _ID also gives the cursor
     * the _id column that CursorAdapter needs.
     */
    static final String[] COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY};
    private SimpleCursorAdapter adapter;

    Cursor query(Context ctx) {
        return ctx.getContentResolver().query(Contacts.CONTENT_URI, COLUMNS, null, null, Contacts.DISPLAY_NAME);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, query(getActivity()),
                new String[]{Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
        setListAdapter(adapter);
    }

    public void refresh() {
        // changeCursor closes the old cursor. It needs onActivityCreated to have built the adapter
        // first.
        adapter.changeCursor(query(getActivity()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);
        // The keys are name, _id and lookup. The host activity must implement ShowDetailsHost, or
        // the cast below throws.
        Bundle args = new Bundle();
        args.putString("name", c.getString(1));
        args.putLong("_id", c.getLong(0));
        args.putString("lookup", c.getString(2));
        ((ShowDetailsHost) getActivity()).showContactDetails(args);
    }
}
