package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The emoticon button: shows or hides the emoticon pad. */
final class EmoticonClickListener implements View.OnClickListener {
	private final SendMessageActivity a;

	EmoticonClickListener(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void onClick(View v) {
		a.emoPadVisible = a.emoPad.getVisibility() != View.VISIBLE;
		a.emoPad.setVisibility(a.emoPadVisible ? View.VISIBLE : View.GONE);
	}
}
