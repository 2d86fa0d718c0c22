/*
 * Toggles the activity's emoticon pad between visible and gone on each click and keeps the
 * activity's emoPadVisible flag in step with it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The emoticon button: shows or hides the emoticon pad. */
final class EmoticonClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	EmoticonClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The new state is the opposite of what is on screen, so an INVISIBLE pad counts as hidden
		// and becomes visible.
		activity.emoPadVisible = activity.emoPad.getVisibility() != View.VISIBLE;
		activity.emoPad.setVisibility(activity.emoPadVisible ? View.VISIBLE : View.GONE);
	}
}
