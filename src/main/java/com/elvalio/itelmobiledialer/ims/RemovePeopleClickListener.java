package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** Picks members of the group to remove (request 1002). */
final class RemovePeopleClickListener implements View.OnClickListener {
	private final SendMessageActivity a;

	RemovePeopleClickListener(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void onClick(View v) {
		a.startActivityForResult(new Intent(a, IMSPeopleSelectionActivity.class).putExtra("members", a.contactManager.getGroupMembers(SendMessageActivity.groupId)), 1002);
	}
}
