/*
 * Passes the mute button's checked state to setMute. It holds the activity field and constructor
 * that the Bluetooth, Sound and Speaker listeners reuse while overriding onCheckedChanged.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/** Mute button: microphone mute on/off; the other call buttons' listeners extend it. */
class MuteCheckListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	MuteCheckListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.setMute(isChecked);
	}
}
