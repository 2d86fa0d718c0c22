/*
 * Selects the list's last row with an instant jump, no animation; an empty list passes -1.
 */
package com.elvalio.itelmobiledialer.ims;

/** Jumps the message list to its last row. */
final class ScrollToEndTask implements Runnable {
	private final SendMessageActivity activity;

	ScrollToEndTask(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.messageList.setSelection(activity.messageList.getCount() - 1);
	}
}
