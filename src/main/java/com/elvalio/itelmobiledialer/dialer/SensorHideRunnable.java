/*
 * Run when a call is ending: stops the activity receiving sensor events, clears fullscreen and
 * makes the content's root view visible again. This undoes the screen hiding done while the phone
 * is held to the ear.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/** The call is ending: the proximity sensor stops hiding the screen. */
class SensorHideRunnable implements Runnable {
	private final CallFrameGUIActivity activity;

	SensorHideRunnable(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(activity);
		Window w = activity.getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((ViewGroup) w.getDecorView().findViewById(android.R.id.content)).getChildAt(0).setVisibility(View.VISIBLE);
	}
}
