/*
 * Acts as both the button listener and the dialog's OK listener. A button click builds an input
 * filled with the current group name and shows the dialog. OK passes the edited text to
 * SendMessageActivity.changeGroupName, and Cancel does nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** Asks for a new group name and applies it. */
final class ChangeGroupNameClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
	private final SendMessageActivity activity;
	/**
	 * Replaced on every button click; the OK callback reads the field set by the latest click.
	 */
	private EditText input;

	ChangeGroupNameClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		input = new EditText(activity);
		input.setText(activity.groupName);
		new AlertDialog.Builder(activity).setTitle(R.string.msg_change_group_name).setView(input).setPositiveButton(R.string.ok_button, this).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SendMessageActivity.changeGroupName(activity, input.getText().toString());
	}
}
