/*
 * Thin static wrappers that join strings with a delimiter through Android's TextUtils and read the
 * screen width in pixels from the context's display metrics.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.TextUtils;

/** Small text and screen helpers. */
public final class TextUtil {
	public static String join(String delim, String[] parts) {
		return TextUtils.join(delim, parts);
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}
}
