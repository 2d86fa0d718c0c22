package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The menu button: shows or hides the group options. */
final class MenuClickListener implements View.OnClickListener {
	private final SendMessageActivity a;

	MenuClickListener(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void onClick(View v) {
		a.toggleOptions();
	}
}
