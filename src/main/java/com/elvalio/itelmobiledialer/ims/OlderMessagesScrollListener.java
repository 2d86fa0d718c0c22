package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

/** Scrolled up to the top of a full window of messages, asks the loader for the next 50 older ones, until atEnd. */
final class OlderMessagesScrollListener implements AbsListView.OnScrollListener {
	private final SendMessageActivity a;
	private int lastFirst;

	OlderMessagesScrollListener(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem == 0 && lastFirst > 0 && !a.atEnd && totalItemCount == a.pageSize * a.nextCount) {
			a.nextCount++;
			a.getSupportLoaderManager().restartLoader(0, null, a);
		}
		lastFirst = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
