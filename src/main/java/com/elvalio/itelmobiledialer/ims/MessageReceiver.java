/*
 * Reacts to broadcasts for an open compose screen by checking which extras the intent carries, and
 * one intent can trigger several branches. A status change refreshes the presence icon and the
 * active icon. A stored message for this conversation reloads the list. A group id arriving while
 * a new group has none enables input. A group record for this group reloads its members and name.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.Objects;

/** Receives messageintent broadcasts for one SendMessageActivity. */
final class MessageReceiver extends BroadcastReceiver {
	private final SendMessageActivity activity;

	MessageReceiver(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String number = SendMessageActivity.number;
		if (intent.hasExtra("changestatus")) {
			showPresence(number);
			activity.setActiveIcon(SIPProvider.registered);
		}
		// Objects.equals lets a null extra match only a null conversation key instead of throwing.
		if (intent.hasExtra("message_stored") && Objects.equals(intent.getStringExtra("message_stored"), SendMessageActivity.isGroup ? SendMessageActivity.groupId : number))
			activity.getSupportLoaderManager().restartLoader(0, null, activity);
		// Only the first group id is taken: once groupId is set, later ones are ignored, and a
		// finishing screen is left alone.
		if (intent.hasExtra("groupid") && SendMessageActivity.isGroup && SendMessageActivity.groupId == null && !activity.isFinishing()) {
			SendMessageActivity.groupId = intent.getStringExtra("groupid");
			activity.messageInput.setEnabled(true);
			activity.messageInput.setHint("");
			SendMessageActivity.showMessageControls(activity);
		}
		if (intent.hasExtra("group_record") && SendMessageActivity.isGroup && intent.getStringExtra("group_record").equals(SendMessageActivity.groupId)) {
			activity.groupMembers = activity.contactManager.getOtherGroupMembers(SendMessageActivity.groupId);
			activity.refreshRecipientNames();
			activity.nameView.setText(activity.groupName = activity.contactManager.getGroupName(SendMessageActivity.groupId));
		}
		if (intent.hasExtra("presence") && intent.getStringExtra("presence").equals(number))
			showPresence(number);
	}

	private void showPresence(String number) {
		int state = activity.contactManager.getPresenceState(number);
		int[] icons = { activity.contactManager.getOnlineStatus(number) == 1 ? android.R.drawable.presence_online : android.R.drawable.presence_offline,
				android.R.drawable.presence_online, android.R.drawable.presence_busy, android.R.drawable.presence_away, android.R.drawable.presence_offline };
		// States 1 to 4 pick their own icon; anything else, for example 0 or 7, uses slot 0, which
		// shows online or offline according to the online status.
		activity.presenceIcon.setImageResource(icons[state > 0 && state < 5 ? state : 0]);
	}
}
