/*
 * Jumps the message list to the activity's displayPosition, which must be set before this task
 * runs.
 */
package com.elvalio.itelmobiledialer.ims;

/** Keeps the message list at displayPosition after older messages came in. */
final class ScrollToPositionTask implements Runnable {
	private final SendMessageActivity activity;

	ScrollToPositionTask(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.messageList.setSelection(activity.displayPosition);
	}
}
