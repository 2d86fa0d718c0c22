/*
 * Turns a bar position into level progress + 1, moves the highlight to that level's label, then
 * calls apply. Here apply sets the voice-call stream volume; OutControlSeekListener overrides only
 * apply.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

/** In bar: level (progress + 1) of 5 sets that share of the device's voice-call volume. */
class InControlSeekListener implements SeekBar.OnSeekBarChangeListener {
	final CallFrameGUIActivity activity;

	InControlSeekListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// Cleared first so only the new level's label is highlighted.
		activity.clearSeekLabel(bar);
		activity.highlightSeekLabel(bar, progress + 1);
		apply(progress + 1);
	}

	void apply(int level) {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Integer share of the maximum: with a maximum of 7, level 3 gives 21 / 5 = 4, and level 5
		// always gives the full maximum.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * level / 5, 0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
}
