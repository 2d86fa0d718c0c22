/*
 * An immutable pair tying an emoticon's text code to its drawable resource id.
 */
package com.elvalio.itelmobiledialer.util;

/** An emoticon: the text code and its image. */
public final class EmoticonEntry {
	public final String code;
	public final int imageRes;

	public EmoticonEntry(String code, int imageRes) {
		this.code = code;
		this.imageRes = imageRes;
	}
}
