/*
 * Reuses MuteCheckListener's activity field and constructor; the checked state is passed unchanged
 * to setSpeaker.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/** Speaker button: speakerphone on/off. */
class SpeakerCheckListener extends MuteCheckListener {

	SpeakerCheckListener(CallFrameGUIActivity activity) {
		super(activity);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.setSpeaker(isChecked);
	}
}
