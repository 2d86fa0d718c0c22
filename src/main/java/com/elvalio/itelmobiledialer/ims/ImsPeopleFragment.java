/*
 * Shows every messaging person from ContactManager as a two-line row with a presence icon beside
 * the name and the presence note below. A tap opens the compose screen for that person's number.
 * The cursor is reloaded on every resume and whenever the host calls refresh, and released in
 * onDestroy.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.itelmobiledialer.util.Emoticons;

/** The messaging people with their presence; a tap opens the conversation. */
public class ImsPeopleFragment extends ListFragment {
	ResourceCursorAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ResourceCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, false) {
			@Override
			public void bindView(View v, Context c, Cursor cursor) {
				String name = ImsChatHistoryFragment.col(cursor, "name");
				int s = cursor.getInt(cursor.getColumnIndex("presencestate"));
				TextView t = (TextView) v.findViewById(android.R.id.text1);
				// A missing or empty name falls back to the number.
				t.setText(name == null || name.length() == 0 ? ImsChatHistoryFragment.col(cursor, "number") : name);
				// State 1 maps to online, 2 to busy, 3 to away, and any other value, including 0,
				// to offline; for example, state 2 draws the busy icon.
				t.setCompoundDrawablesWithIntrinsicBounds(s == 1 ? android.R.drawable.presence_online : s == 2 ? android.R.drawable.presence_busy
						: s == 3 ? android.R.drawable.presence_away : android.R.drawable.presence_offline, 0, 0, 0);
				((TextView) v.findViewById(android.R.id.text2)).setText(Emoticons.format(c, ImsChatHistoryFragment.col(cursor, "presencenote")));
			}
		};
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDestroy() {
		adapter.changeCursor(null);
		super.onDestroy();
	}

	public void refresh() {
		// Skips the reload until onCreate has built the adapter, since the host may call refresh
		// before this fragment is created.
		if (adapter != null)
			adapter.changeCursor(ContactManager.getInstance(getActivity()).getPeople());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(getActivity(), SendMessageActivity.class).putExtra("number", ImsChatHistoryFragment.col((Cursor) adapter.getItem(position), "number")));
	}
}
