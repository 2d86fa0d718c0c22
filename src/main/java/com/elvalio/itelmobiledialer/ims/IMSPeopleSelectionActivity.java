/*
 * Lets the user tick people in a list. It then either returns the ticked numbers plus a typed
 * group name, or, when the start intent carries EXTRA_TEXT, broadcasts that text as an outgoing
 * message to each ticked number. The list holds all messaging people from ContactManager, or, when
 * a members array is given, an in-memory cursor built from just those numbers. The adapter keeps
 * the selection, and the Done button reads it once and finishes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.itelmobiledialer.util.ContactDataHelper;
import com.elvalio.itelmobiledialer.util.ContactImageLoader;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.util.ArrayList;

/** Picks messaging people (or, with extra "members", some of those); returns them or forwards EXTRA_TEXT to them. */
public class IMSPeopleSelectionActivity extends Activity implements View.OnClickListener {
	static final ArrayList<String> updatedImageNumbers = new ArrayList<String>();
	ContactImageLoader imageLoader;
	ImsPeopleCursorAdapter adapter;
	EditText groupNameInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_people_selection);
		imageLoader = new ContactImageLoader(this);
		adapter = new ImsPeopleCursorAdapter(this);
		ContactManager cm = ContactManager.getInstance(this);
		String[] members = getIntent().getStringArrayExtra("members");
		if (members == null)
			adapter.changeCursor(cm.getPeople());
		else {
			// Builds a cursor with _id, number, name, presence state and note columns, so the same
			// adapter binds members just as it binds the full people list; _id is the array index
			// (0, 1, 2, ...) and the note is always null.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "number", "name", "presencestate", "presencenote" });
			for (int i = 0; i < members.length; i++)
				c.addRow(new Object[] { i, members[i], ContactDataHelper.getContactName(this, members[i]), cm.getPresenceState(members[i]), null });
			adapter.changeCursor(c);
		}
		((ListView) findViewById(R.id.people_list)).setAdapter(adapter);
		groupNameInput = (EditText) findViewById(R.id.group_name);
		findViewById(R.id.done).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Swapping in null drops the list's cursor before the activity goes away.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> numbers = adapter.getSelectedNumbers();
		// Without EXTRA_TEXT the caller receives the numbers and the group name as the result.
		// With it, no result is set and one broadcast per number is sent, each carrying a
		// two-element array of number then text. An empty selection gives an empty list or no
		// broadcasts.
		String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		if (text == null)
			setResult(RESULT_OK, new Intent().putStringArrayListExtra("selectednumbers", numbers).putExtra("groupname", groupNameInput.getText().toString()));
		else
			for (String n : numbers)
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("outgoingmessage", new String[] { n, text }));
		// Both branches finish, so the screen closes even when nothing was ticked.
		finish();
	}
}
