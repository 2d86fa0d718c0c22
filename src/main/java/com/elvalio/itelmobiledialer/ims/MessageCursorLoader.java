package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

/** Loads the newest 50 * nextCount messages of the screen's conversation and marks them read. */
final class MessageCursorLoader extends CursorLoader {
	private final SendMessageActivity a;

	MessageCursorLoader(Context context, SendMessageActivity a) {
		super(context);
		this.a = a;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor c = a.contactManager.getMessages(SendMessageActivity.number, SendMessageActivity.groupId, a.pageSize * a.nextCount);
		a.contactManager.markRead(SendMessageActivity.number, SendMessageActivity.groupId);
		a.cursorPosition = c.getCount();
		return c;
	}

	@Override
	public void deliverResult(Cursor c) {
		super.deliverResult(c);
		if (!a.listLoaded) {
			a.messageList.post(new ScrollToEndTask(a));
			SendMessageActivity.markListLoaded(a);
		}
	}
}
