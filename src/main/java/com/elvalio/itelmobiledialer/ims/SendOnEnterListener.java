/*
 * Sends the typed message when the keyboard reports its send action, instead of requiring the send
 * button.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** Sends the message on the keyboard's send action. */
final class SendOnEnterListener implements TextView.OnEditorActionListener {
	private final SendMessageActivity activity;

	SendOnEnterListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Other actions return false, so the keyboard's default handling still runs; returning
		// true marks the send action as consumed.
		if (actionId != EditorInfo.IME_ACTION_SEND)
			return false;
		SendMessageActivity.sendMessage(activity);
		return true;
	}
}
