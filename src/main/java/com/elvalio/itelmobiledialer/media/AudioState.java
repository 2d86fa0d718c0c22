/*
 * Static holders for the call's audio stream mode and microphone level.
 */
package com.elvalio.itelmobiledialer.media;

/** Current call audio: the AudioManager mode set, the microphone level (1-5). */
public class AudioState {
	public static int streamMode;
	public static int micLevel;
}
