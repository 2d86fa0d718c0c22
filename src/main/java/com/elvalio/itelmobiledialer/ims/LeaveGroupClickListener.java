/*
 * Sends a leave-group request for the compose screen's group id and then closes that screen.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Leaves the group and closes the screen. */
final class LeaveGroupClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	LeaveGroupClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Reads the static group id, so it acts on whichever group the compose screen last set.
		SendMessageActivity.sendDialerExtra(activity, "leavegroup", SendMessageActivity.groupId);
		activity.finish();
	}
}
