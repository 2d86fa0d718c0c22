/*
 * Forwards each click on the menu button to the activity's toggleOptions, which shows or hides the
 * group options.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The menu button: shows or hides the group options. */
final class MenuClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	MenuClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleOptions();
	}
}
