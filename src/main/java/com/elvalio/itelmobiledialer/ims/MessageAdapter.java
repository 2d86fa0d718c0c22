/*
 * Binds message cursor rows into inflated message-row layouts. Incoming messages are aligned left
 * under the sender's cached name, and outgoing ones right under the own label. Each bound row
 * keeps its body and _id in its tag, so a long press can publish them to SmartDialerGUIActivity's
 * static selection and open the activity's options popup next to the row.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.Emoticons;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** Message rows: own ones on the right as "Me", incoming ones on the left with the sender's name. */
final class MessageAdapter extends CursorAdapter implements View.OnLongClickListener {
	private final SendMessageActivity activity;

	MessageAdapter(SendMessageActivity activity) {
		super(activity, null, false);
		this.activity = activity;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.ims_message_row, parent, false);
		// The listener is set once per inflated row; recycled rows keep it, and only their tag
		// changes in bindView.
		row.setOnLongClickListener(this);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor c) {
		boolean incoming = c.getInt(c.getColumnIndex("incoming")) == 1;
		String number = c.getString(c.getColumnIndex("number"));
		String body = c.getString(c.getColumnIndex("body"));
		// Names come from the activity's cache; a number not in it is shown as the number itself.
		Object name = activity.nameCache.get(number);
		((LinearLayout) row).setGravity(incoming ? Gravity.LEFT : Gravity.RIGHT);
		((TextView) row.findViewById(R.id.message_sender)).setText(incoming ? String.valueOf(name == null ? number : name) : context.getString(R.string.msg_me));
		((TextView) row.findViewById(R.id.message_body)).setText(Emoticons.format(context, body));
		// The tag holds body, then _id; onLongClick casts the values back in that order.
		row.setTag(new Object[] { body, c.getLong(c.getColumnIndex("_id")) });
	}

	@Override
	public boolean onLongClick(View row) {
		Object[] tag = (Object[]) row.getTag();
		SmartDialerGUIActivity.currentSelectedMessageText = (String) tag[0];
		SmartDialerGUIActivity.currentSelectedMessageId = (Long) tag[1];
		// For a group the selection points at the group id, otherwise at the one-to-one number.
		SmartDialerGUIActivity.currentPeople = SendMessageActivity.isGroup ? SendMessageActivity.groupId : SendMessageActivity.number;
		Rect r = activity.anchorRect = SendMessageActivity.rectOnScreen(row);
		// x is the row's horizontal centre plus popupXOffset; y is the row top plus popupYOffset
		// but never above popupMargin. For example, top 10, offset -40 and margin 20 give y 20.
		activity.optionsPopup.showAtLocation(row, Gravity.NO_GRAVITY, r.centerX() + activity.popupXOffset, Math.max(activity.popupMargin, r.top + activity.popupYOffset));
		return true;
	}
}
