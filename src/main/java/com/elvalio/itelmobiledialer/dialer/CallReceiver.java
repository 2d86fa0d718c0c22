/*
 * Follows call_state broadcasts for the call screen, writing each state both to the activity and
 * to CallStats.callStatus (1 ringing, 2 connected, 3 ended); unknown states are ignored. On
 * connect it resets QualityMeter, notes the start time and posts itself, then runs once a second
 * to redraw the mm:ss timer and, every fifth second, the link quality. On end it removes its
 * pending runs and finishes the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.elvalio.itelmobiledialer.media.CallStats;
import com.elvalio.itelmobiledialer.media.QualityMeter;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** call_state on the call screen: status, timer and link quality while connected, close at the end. */
class CallReceiver extends BroadcastReceiver implements Runnable {
	private final CallFrameGUIActivity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Taken from elapsedRealtime when the call connects, so changes to the wall clock do not
	 * affect the timer.
	 */
	private long startTime;

	CallReceiver(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra("call_state");
		if ("ringing".equals(state)) {
			activity.callState = CallStats.callStatus = 1;
			activity.statusText.setText(R.string.call_ringing);
		} else if ("connected".equals(state)) {
			activity.callState = CallStats.callStatus = 2;
			activity.statusText.setText(R.string.call_connected);
			activity.showOutgoingCall();
			activity.qualityBar.setVisibility(View.VISIBLE);
			QualityMeter.reset();
			startTime = SystemClock.elapsedRealtime();
			handler.post(this);
		} else if ("ended".equals(state)) {
			activity.callState = CallStats.callStatus = 3;
			handler.removeCallbacks(this);
			activity.hideQualityBar();
			activity.finish();
		}
	}

	@Override
	public void run() {
		// For example, 125000 ms elapsed gives 125 s and "02:05"; at 0 s the quality update is
		// skipped.
		long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
		activity.timerText.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
		if (seconds > 0 && seconds % 5 == 0)
			activity.updateLinkQuality();
		// Rescheduling stops once the activity is finishing, so the loop ends even if no ended
		// broadcast arrives.
		if (!activity.isFinishing())
			handler.postDelayed(this, 1000);
	}
}
