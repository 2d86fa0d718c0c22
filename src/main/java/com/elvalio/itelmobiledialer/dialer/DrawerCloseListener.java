/*
 * Sets the dialpad drawer's handle to the up image when the drawer closes; DrawerOpenListener sets
 * the down image, so the two together keep the handle in step.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SlidingDrawer;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** Dialpad drawer closed: the handle points up. */
class DrawerCloseListener implements SlidingDrawer.OnDrawerCloseListener {
	private final CallFrameGUIActivity activity;

	DrawerCloseListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDrawerClosed() {
		activity.handleImage.setImageResource(R.drawable.handle_up);
	}
}
