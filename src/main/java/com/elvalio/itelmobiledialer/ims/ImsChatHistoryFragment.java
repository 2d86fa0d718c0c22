/*
 * Lists either every conversation, one row per number or group, or the messages of a single number
 * or group, depending on the people argument. onCreate reads the argument and builds a two-line
 * cursor adapter. refresh swaps in a fresh cursor from ContactManager on every resume and whenever
 * the host calls it. A tap on a conversation row opens SmartDialerGUIActivity, and a tap on a
 * message opens the compose screen. A long press on a message stores it in
 * SmartDialerGUIActivity's static selection fields and shows the options popup.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.itelmobiledialer.util.ContactDataHelper;
import com.elvalio.itelmobiledialer.util.Emoticons;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** The conversations (people null: a row per number or group) or the messages of one number or group. */
public class ImsChatHistoryFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
	String people;
	/**
	 * True only when people names a known group; when set, people is also passed as the group id
	 * when messages are loaded.
	 */
	boolean group;
	ContactManager cm;
	ResourceCursorAdapter adapter;

	/**
	 * The framework recreates fragments through the empty constructor; the arguments bundle, not
	 * the field, carries people across recreation.
	 */
	public ImsChatHistoryFragment() {
	}

	public ImsChatHistoryFragment(String people) {
		Bundle args = new Bundle();
		args.putString("people", people);
		setArguments(args);
	}

	/**
	 * Falls back to the raw number when no contact name is found, so a row never shows null.
	 */
	static String name(Context c, String number) {
		String n = ContactDataHelper.getContactName(c, number);
		return n == null ? number : n;
	}

	/**
	 * Reads a string column by name; the cursor must contain that column.
	 */
	static String col(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		people = getArguments().getString("people");
		cm = ContactManager.getInstance(getActivity());
		// A value counts as a group only when ContactManager knows a group name for it; in the
		// conversation list people is null and group stays false.
		group = people != null && cm.getGroupName(people) != null;
		adapter = new ResourceCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null, false) {
			@Override
			public void bindView(View v, Context c, Cursor cursor) {
				// In message mode the first line is the sender, and outgoing rows (incoming 0)
				// show the own label. In conversation mode the first line is the group name when
				// groupid is set, otherwise the contact name or number. The second line is the
				// body with emoticon codes formatted.
				String g = col(cursor, "groupid");
				((TextView) v.findViewById(android.R.id.text1)).setText(people != null
						? (cursor.getInt(cursor.getColumnIndex("incoming")) == 0 ? c.getString(R.string.ims_me) : name(c, col(cursor, "number")))
						: g != null ? cm.getGroupName(g) : name(c, col(cursor, "number")));
				((TextView) v.findViewById(android.R.id.text2)).setText(Emoticons.format(c, col(cursor, "body")));
			}
		};
		setListAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (people != null) {
			// Message lists fill from the bottom so the newest lines sit at the end, and only
			// message lists get long-press options.
			getListView().setStackFromBottom(true);
			getListView().setOnItemLongClickListener(this);
		}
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
		// The null check covers host calls made before onCreate. A single conversation loads at
		// most 100 messages, and a group passes its id as both the number and the group.
		if (adapter != null)
			adapter.changeCursor(people == null ? cm.getConversations() : cm.getMessages(people, group ? people : null, 100));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) adapter.getItem(position);
		// The row's groupid decides the target. In the conversation list, the group id (or else
		// the number) becomes the next screen's people. In a message list, a group row opens
		// compose with the group's id, name and other members, and a plain row opens it with the
		// sender's number.
		String g = col(c, "groupid"), number = col(c, "number");
		Intent i = new Intent(getActivity(), people == null ? SmartDialerGUIActivity.class : SendMessageActivity.class);
		if (people == null)
			i.putExtra("people", g != null ? g : number);
		else if (g != null)
			i.putExtra("groupid", g).putExtra("groupname", cm.getGroupName(g)).putExtra("selectednumbers", cm.getOtherGroupMembers(g));
		else
			i.putExtra("number", number);
		startActivity(i);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// The options popup learns which message and conversation it acts on from these static
		// fields, so they must be set before it is shown; id is the row's _id from the cursor.
		SmartDialerGUIActivity.currentSelectedMessageText = col((Cursor) adapter.getItem(position), "body");
		SmartDialerGUIActivity.currentSelectedMessageId = id;
		SmartDialerGUIActivity.currentPeople = people;
		new ImsOptionsPopup(getActivity()).showAsDropDown(v);
		return true;
	}
}
