package com.elvalio.itelmobiledialer.ims;

/** Scrolls the message list smoothly to the latest message. */
final class ScrollToLatestTask implements Runnable {
	private final SendMessageActivity a;

	ScrollToLatestTask(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void run() {
		a.messageList.smoothScrollToPosition(a.messageList.getCount() - 1);
	}
}
