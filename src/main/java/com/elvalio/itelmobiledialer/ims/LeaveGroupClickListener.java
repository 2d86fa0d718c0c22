package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Leaves the group and closes the screen. */
final class LeaveGroupClickListener implements View.OnClickListener {
	private final SendMessageActivity a;

	LeaveGroupClickListener(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void onClick(View v) {
		SendMessageActivity.sendDialerExtra(a, "leavegroup", SendMessageActivity.groupId);
		a.finish();
	}
}
