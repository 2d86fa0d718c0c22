/*
 * Reuses MuteCheckListener's activity field and constructor, but passes the toggle's checked state
 * to toggleBluetooth instead of setMute.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/** Bluetooth button: Bluetooth audio on/off. */
class BluetoothCheckListener extends MuteCheckListener {

	BluetoothCheckListener(CallFrameGUIActivity activity) {
		super(activity);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.toggleBluetooth(isChecked);
	}
}
