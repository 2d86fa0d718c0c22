/*
 * A small popup menu offering copy, delete and forward actions on the message currently selected
 * in SmartDialerGUIActivity. It reads the selected text and id from that activity's static fields,
 * so those fields must be set before the popup is shown. Each button first dismisses the popup.
 * Copy puts the text on the clipboard. Delete removes the message through ContactManager and
 * reloads the chat history. Forward starts IMSPeopleSelectionActivity with the text as a
 * plain-text extra.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

public final class ImsOptionsPopup extends PopupWindow {
	public Context context;
	public View contentView;
	public Button copyButton;
	public Button deleteButton;
	public Button forwardButton;

	ContactManager dataManager;

	public ImsOptionsPopup(Context mContext) {
		super(mContext);
		context = mContext;
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.ims_popup_options_layout, null);
		setContentView(contentView);
		dataManager = ContactManager.getInstance(context);

		copyButton = (Button) contentView

		.findViewById(R.id.im_popup_me_copy_textview);
		deleteButton = (Button) contentView
				.findViewById(R.id.im_popup_me_delete_textview);
		forwardButton = (Button) contentView
				.findViewById(R.id.im_popup_me_forward_textview);
		setHeight(LayoutParams.WRAP_CONTENT);
		setWidth(LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);
		// An empty background drawable, combined with outside-touchable and focusable, lets a
		// touch outside the popup dismiss it.
		setBackgroundDrawable(new BitmapDrawable());

		copyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData
						.newPlainText("text label",
								SmartDialerGUIActivity.currentSelectedMessageText);
				clipboard.setPrimaryClip(clip);
			}
		});

		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				dataManager = ContactManager.getInstance(context);
            	// The message is deleted by the id held in SmartDialerGUIActivity, so a stale id
            	// deletes whatever message that id points to.
            	dataManager.deleteMessage(SmartDialerGUIActivity.currentSelectedMessageId);
            	
            	// The chat history fragment is rebuilt for currentPeople so the deleted message
            	// disappears. When the popup was opened from SendMessageActivity, that activity's
            	// loader 0 is also restarted, with the activity as callbacks, so its list is
            	// queried again.
            	SmartDialerGUIActivity.loadFragment(new ImsChatHistoryFragment(SmartDialerGUIActivity.currentPeople));
				if (context instanceof SendMessageActivity)
					((SendMessageActivity) context).getSupportLoaderManager().restartLoader(0, null, (SendMessageActivity) context);
				
			}
		});

		forwardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Text goes in EXTRA_TEXT with type text/plain, the same shape as a share intent,
				// so the selection screen receives it as a message to send.
				Intent i = new Intent(context, IMSPeopleSelectionActivity.class);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, SmartDialerGUIActivity.currentSelectedMessageText);
				context.startActivity(i);
				
			}
		});
	}
}
