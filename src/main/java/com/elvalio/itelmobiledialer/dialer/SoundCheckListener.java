/*
 * Reuses MuteCheckListener's activity field and constructor; the checked state is passed unchanged
 * to setSound.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/** Sound button: checked means the sound is off. */
class SoundCheckListener extends MuteCheckListener {

	SoundCheckListener(CallFrameGUIActivity activity) {
		super(activity);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.setSound(isChecked);
	}
}
