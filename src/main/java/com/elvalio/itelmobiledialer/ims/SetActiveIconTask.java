/*
 * Sets the activity's active_icon image to the given drawable; as a Runnable, the change can be
 * posted to the UI thread instead of run directly.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** Shows the active/inactive icon of the screen. */
final class SetActiveIconTask implements Runnable {
	private final SendMessageActivity activity;
	private final int resId;

	SetActiveIconTask(SendMessageActivity activity, int resId) {
		this.activity = activity;
		this.resId = resId;
	}

	@Override
	public void run() {
		((ImageView) activity.findViewById(R.id.active_icon)).setImageResource(resId);
	}
}
