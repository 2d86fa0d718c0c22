/*
 * Stores the headset profile proxy on the activity for as long as the profile service is
 * connected. With at least one connected device it shows a toast and asks the dialer to start
 * Bluetooth audio; otherwise it calls noHeadset, which subclasses override.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.widget.Toast;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** Headset profile: a connected headset starts Bluetooth audio, else it waits for onResume. */
class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
	final CallFrameGUIActivity activity;

	BluetoothProfileListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		activity.bluetoothHeadset = (BluetoothHeadset) proxy;
		if (proxy.getConnectedDevices().isEmpty()) {
			noHeadset();
		} else {
			Toast.makeText(activity, R.string.bluetooth_on, Toast.LENGTH_SHORT).show();
			// In DialerReceiver, the from_call value start_bluetooth matches none of the named
			// suffixes, so it turns Bluetooth SCO on.
			activity.sendDialerBroadcast("from_call", "start_bluetooth");
		}
	}

	void noHeadset() {
		activity.setBluetoothPending();
	}

	@Override
	public void onServiceDisconnected(int profile) {
		// Cleared so the activity no longer uses a proxy whose service has gone.
		activity.bluetoothHeadset = null;
	}
}
