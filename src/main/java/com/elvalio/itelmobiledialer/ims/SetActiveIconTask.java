package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** Shows the active/inactive icon of the screen. */
final class SetActiveIconTask implements Runnable {
	private final SendMessageActivity a;
	private final int resId;

	SetActiveIconTask(SendMessageActivity a, int resId) {
		this.a = a;
		this.resId = resId;
	}

	@Override
	public void run() {
		((ImageView) a.findViewById(R.id.active_icon)).setImageResource(resId);
	}
}
