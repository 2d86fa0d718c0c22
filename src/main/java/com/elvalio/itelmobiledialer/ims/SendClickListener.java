package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The send button. */
final class SendClickListener implements View.OnClickListener {
	private final SendMessageActivity a;

	SendClickListener(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void onClick(View v) {
		SendMessageActivity.sendMessage(a);
	}
}
