/*
 * Sends the typed message through the activity's static sendMessage when the send button is
 * tapped.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The send button. */
final class SendClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	SendClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SendMessageActivity.sendMessage(activity);
	}
}
