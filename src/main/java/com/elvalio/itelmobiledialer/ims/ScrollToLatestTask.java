/*
 * Animates the message list to its last row, unlike ScrollToEndTask, which jumps; run it after the
 * new rows are in the list.
 */
package com.elvalio.itelmobiledialer.ims;

/** Scrolls the message list smoothly to the latest message. */
final class ScrollToLatestTask implements Runnable {
	private final SendMessageActivity activity;

	ScrollToLatestTask(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.messageList.smoothScrollToPosition(activity.messageList.getCount() - 1);
	}
}
