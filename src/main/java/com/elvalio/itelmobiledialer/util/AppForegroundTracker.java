/*
 * A volatile flag set by the app's screens. SIPProvider reads it on an incoming call to choose
 * between the call screen and ConfirmDialogue.
 */
package com.elvalio.itelmobiledialer.util;

/** Whether a screen of the app is in front. */
public class AppForegroundTracker {
	private static volatile boolean foreground;

	public static void markForeground() {
		foreground = true;
	}

	public static void markBackground() {
		foreground = false;
	}

	public static boolean isInForeground() {
		return foreground;
	}
}
