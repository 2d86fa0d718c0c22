/*
 * Keeps the parent's connected-headset path; when the proxy reports no connected device, it
 * unchecks bluetooth_button instead of marking Bluetooth as pending.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ToggleButton;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** The onResume retry: still no headset unchecks the button (Bluetooth off). */
class BluetoothConnectListener extends BluetoothProfileListener {

	BluetoothConnectListener(CallFrameGUIActivity activity) {
		super(activity);
	}

	@Override
	void noHeadset() {
		((ToggleButton) activity.findViewById(R.id.bluetooth_button)).setChecked(false);
	}
}
