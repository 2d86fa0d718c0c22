/*
 * Sets the dialpad drawer's handle to the down image when the drawer opens; DrawerCloseListener
 * restores the up image, so the two together keep the handle in step.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SlidingDrawer;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** Dialpad drawer opened: the handle points down. */
class DrawerOpenListener implements SlidingDrawer.OnDrawerOpenListener {
	private final CallFrameGUIActivity activity;

	DrawerOpenListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDrawerOpened() {
		activity.handleImage.setImageResource(R.drawable.handle_down);
	}
}
