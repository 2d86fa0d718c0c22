/*
 * Opens the people-selection screen limited to the current group's members with request code 1002,
 * so the activity's result handling receives the numbers the user ticked.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** Picks members of the group to remove (request 1002). */
final class RemovePeopleClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	RemovePeopleClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivityForResult(new Intent(activity, IMSPeopleSelectionActivity.class).putExtra("members", activity.contactManager.getGroupMembers(SendMessageActivity.groupId)), 1002);
	}
}
