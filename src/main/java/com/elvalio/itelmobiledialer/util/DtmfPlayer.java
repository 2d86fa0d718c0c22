/*
 * Plays short key tones on the DTMF stream at volume 80, each lasting 150 ms, from one
 * ToneGenerator created with the object.
 */
package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** Key tones: indexes 0..11 are ToneGenerator's TONE_DTMF_0..9, _S ('*'), _P ('#'). */
public class DtmfPlayer {
	private final ToneGenerator tones = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

	public void playTone(int tone) {
		tones.startTone(tone, 150);
	}
}
