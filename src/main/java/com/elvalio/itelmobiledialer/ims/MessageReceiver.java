package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.Objects;

/** Receives messageintent broadcasts for one SendMessageActivity. */
final class MessageReceiver extends BroadcastReceiver {
	private final SendMessageActivity a;

	MessageReceiver(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String number = SendMessageActivity.number;
		if (intent.hasExtra("changestatus")) {
			showPresence(number);
			a.setActiveIcon(SIPProvider.registered);
		}
		if (intent.hasExtra("message_stored") && Objects.equals(intent.getStringExtra("message_stored"), SendMessageActivity.isGroup ? SendMessageActivity.groupId : number))
			a.getSupportLoaderManager().restartLoader(0, null, a);
		if (intent.hasExtra("groupid") && SendMessageActivity.isGroup && SendMessageActivity.groupId == null && !a.isFinishing()) {
			SendMessageActivity.groupId = intent.getStringExtra("groupid");
			a.messageInput.setEnabled(true);
			a.messageInput.setHint("");
			SendMessageActivity.showMessageControls(a);
		}
		if (intent.hasExtra("group_record") && SendMessageActivity.isGroup && intent.getStringExtra("group_record").equals(SendMessageActivity.groupId)) {
			a.groupMembers = a.contactManager.getOtherGroupMembers(SendMessageActivity.groupId);
			a.refreshRecipientNames();
			a.nameView.setText(a.groupName = a.contactManager.getGroupName(SendMessageActivity.groupId));
		}
		if (intent.hasExtra("presence") && intent.getStringExtra("presence").equals(number))
			showPresence(number);
	}

	private void showPresence(String number) {
		int state = a.contactManager.getPresenceState(number);
		int[] icons = { a.contactManager.getOnlineStatus(number) == 1 ? android.R.drawable.presence_online : android.R.drawable.presence_offline,
				android.R.drawable.presence_online, android.R.drawable.presence_busy, android.R.drawable.presence_away, android.R.drawable.presence_offline };
		a.presenceIcon.setImageResource(icons[state > 0 && state < 5 ? state : 0]);
	}
}
