package com.elvalio.itelmobiledialer.ims;

/** Keeps the message list at displayPosition after older messages came in. */
final class ScrollToPositionTask implements Runnable {
	private final SendMessageActivity a;

	ScrollToPositionTask(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void run() {
		a.messageList.setSelection(a.displayPosition);
	}
}
