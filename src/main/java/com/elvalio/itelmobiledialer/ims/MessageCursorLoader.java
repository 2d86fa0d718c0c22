/*
 * Loads the current conversation's messages in the background, at most pageSize times nextCount of
 * them, marks the conversation read and records the row count in the activity. On the first
 * delivery it posts a jump to the last row and flags the list as loaded.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

/** Loads the newest 50 * nextCount messages of the screen's conversation and marks them read. */
final class MessageCursorLoader extends CursorLoader {
	private final SendMessageActivity activity;

	MessageCursorLoader(Context context, SendMessageActivity activity) {
		super(context);
		this.activity = activity;
	}

	@Override
	public Cursor loadInBackground() {
		// With a pageSize of 50 and a nextCount of 2, up to 100 messages are requested.
		Cursor c = activity.contactManager.getMessages(SendMessageActivity.number, SendMessageActivity.groupId, activity.pageSize * activity.nextCount);
		activity.contactManager.markRead(SendMessageActivity.number, SendMessageActivity.groupId);
		activity.cursorPosition = c.getCount();
		return c;
	}

	@Override
	public void deliverResult(Cursor c) {
		super.deliverResult(c);
		// Only the first delivery jumps to the end; later reloads, such as paging in older
		// messages, do not.
		if (!activity.listLoaded) {
			activity.messageList.post(new ScrollToEndTask(activity));
			SendMessageActivity.markListLoaded(activity);
		}
	}
}
