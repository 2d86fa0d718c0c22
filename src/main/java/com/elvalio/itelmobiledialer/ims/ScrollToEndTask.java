package com.elvalio.itelmobiledialer.ims;

/** Jumps the message list to its last row. */
final class ScrollToEndTask implements Runnable {
	private final SendMessageActivity a;

	ScrollToEndTask(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void run() {
		a.messageList.setSelection(a.messageList.getCount() - 1);
	}
}
