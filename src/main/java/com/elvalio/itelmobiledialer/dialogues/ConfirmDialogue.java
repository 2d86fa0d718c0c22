/*
 * ListActivity with two modes, chosen by the Action extra. For IncomingCall it offers accept and
 * decline for the caller's number and listens for the call ending. Otherwise it shows a serialized
 * phone list whose first entry is the title and whose remaining entries are the choices, and it
 * returns the chosen one as the activity result. Every click finishes the dialog.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.util.Arrays;
import java.util.List;

/** Dialog: pick one of a contact's numbers, or accept/decline an incoming call. */
public class ConfirmDialogue extends ListActivity {
	/**
	 * Set only in incoming-call mode; null means number-picking mode, which onListItemClick relies
	 * on.
	 */
	private String callNumber;
	// the question closes when the call it asks about ends (the caller gave up)
	private final BroadcastReceiver callEnded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ended".equals(intent.getStringExtra("call_state")))
				finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialogue);
		List<String> items;
		if ("IncomingCall".equals(getIntent().getStringExtra("Action"))) {
			callNumber = getIntent().getStringExtra("number");
			setTitle(getString(R.string.incoming_call) + " " + callNumber);
			items = Arrays.asList(getString(R.string.accept), getString(R.string.decline));
			LocalBroadcastManager.getInstance(this).registerReceiver(callEnded, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
		} else {
			// For example, ["X", "5551001", "5551002"] gives the title X and two rows; the list
			// must have at least one entry.
			List<String> list = (List<String>) getIntent().getBundleExtra("ListOfNumbers").getSerializable("PhoneList");
			setTitle(list.get(0));
			items = list.subList(1, list.size());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callEnded);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// With no call number the pick is returned to the caller under Return Action and
		// NumberPicked. Otherwise row 0 (accept) opens the call screen for the incoming call, and
		// row 1 sends reject, which DialerReceiver turns into a hangup.
		if (callNumber == null)
			setResult(RESULT_OK, new Intent().putExtra("Return Action", "PickFromMultipleContactsForText")
					.putExtra("NumberPicked", (String) list.getItemAtPosition(position)));
		else if (position == 0)
			startActivity(new Intent(this, CallFrameGUIActivity.class).putExtra("from_dialer", "incoming")
					.putExtra("number", callNumber).putExtra("fromDialogue", true));
		else
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("from_call", "reject"));
		finish();
	}
}
