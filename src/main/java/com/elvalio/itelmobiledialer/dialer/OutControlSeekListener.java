/*
 * Keeps the parent's label highlighting and overrides only apply. It sends the level (1 to 5) as
 * decimal text, which DialerReceiver stores in AudioState.micLevel.
 */
package com.elvalio.itelmobiledialer.dialer;

/** Out bar: the level is the microphone level handed to the dialer (mic_level). */
class OutControlSeekListener extends InControlSeekListener {

	OutControlSeekListener(CallFrameGUIActivity activity) {
		super(activity);
	}

	@Override
	void apply(int level) {
		activity.sendDialerBroadcast("mic_level", String.valueOf(level));
	}
}
