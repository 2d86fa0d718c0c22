/*
 * Counts link requests and their answers. The methods are synchronized, so the ping and any reader
 * share consistent counts.
 */
package com.elvalio.itelmobiledialer.media;

/** Link quality of a call: answers received against requests sent on the signalling link since reset(). */
public class QualityMeter {
	private static int sent, answered;

	public static synchronized void requestSent() {
		sent++;
	}

	public static synchronized void answerReceived() {
		answered++;
	}

	public static synchronized void reset() {
		sent = answered = 0;
	}

	public static synchronized int getQuality() {
		// Gives the percent answered, truncated and capped at 100. For example, 7 of 10 gives 70,
		// 2 of 3 gives 66, and none sent gives 100.
		return sent == 0 ? 100 : Math.min(100, answered * 100 / sent);
	}
}
