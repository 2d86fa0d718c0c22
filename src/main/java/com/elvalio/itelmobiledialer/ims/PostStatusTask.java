/*
 * Shows its text as a short toast; as a Runnable it can be posted to the main thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.Toast;

/** Shows a status text as a toast. */
final class PostStatusTask implements Runnable {
	private final SendMessageActivity activity;
	private final String text;

	PostStatusTask(SendMessageActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void run() {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
}
