/*
 * Pages in older messages: when the user scrolls back to the top while the list holds exactly a
 * full window, it raises nextCount and restarts the loader, which fetches a larger window.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

/** Scrolled up to the top of a full window of messages, asks the loader for the next 50 older ones, until atEnd. */
final class OlderMessagesScrollListener implements AbsListView.OnScrollListener {
	private final SendMessageActivity activity;
	private int lastFirst;

	OlderMessagesScrollListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// lastFirst above 0 means the top was reached by scrolling rather than shown at load. A
		// total below pageSize times nextCount, for example 73 of 100, means the last query came
		// back short, so no request is made.
		if (firstVisibleItem == 0 && lastFirst > 0 && !activity.atEnd && totalItemCount == activity.pageSize * activity.nextCount) {
			activity.nextCount++;
			activity.getSupportLoaderManager().restartLoader(0, null, activity);
		}
		lastFirst = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
