/*
 * Opens IMSPeopleSelectionActivity for a result from the message screen; the reply comes back to
 * that activity's onActivityResult with request code 1001.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** Picks people to add (request 1001). */
final class AddPeopleClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	AddPeopleClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivityForResult(new Intent(activity, IMSPeopleSelectionActivity.class), 1001);
	}
}
