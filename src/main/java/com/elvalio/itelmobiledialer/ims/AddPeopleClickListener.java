package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** Picks people to add (request 1001). */
final class AddPeopleClickListener implements View.OnClickListener {
	private final SendMessageActivity a;

	AddPeopleClickListener(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void onClick(View v) {
		a.startActivityForResult(new Intent(a, IMSPeopleSelectionActivity.class), 1001);
	}
}
