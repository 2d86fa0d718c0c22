/*
 * A single static field that holds the current call's state code.
 */
package com.elvalio.itelmobiledialer.media;

/** State of the current call: 0 new, 1 ringing, 2 connected, 3 ended. */
public class CallStats {
	public static int callStatus;
}
