package com.elvalio.itelmobiledialer.ims;

import android.widget.Toast;

/** Shows a status text as a toast. */
final class PostStatusTask implements Runnable {
	private final SendMessageActivity a;
	private final String text;

	PostStatusTask(SendMessageActivity a, String text) {
		this.a = a;
		this.text = text;
	}

	@Override
	public void run() {
		Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
	}
}
