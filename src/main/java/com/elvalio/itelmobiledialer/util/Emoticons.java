/*
 * Holds the fixed emoticon list and turns text into a spannable string in which each code is drawn
 * as its image.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.util.Arrays;
import java.util.List;

/** The emoticons and the formatting of text codes into their images. */
public final class Emoticons {
	public static final List<EmoticonEntry> entries = Arrays.asList(new EmoticonEntry(":)", R.drawable.emo_smile),
			new EmoticonEntry(":(", R.drawable.emo_sad), new EmoticonEntry(":D", R.drawable.emo_grin),
			new EmoticonEntry(";)", R.drawable.emo_wink), new EmoticonEntry(":P", R.drawable.emo_tongue),
			new EmoticonEntry(":O", R.drawable.emo_surprised));
	/**
	 * This is the same list object as entries, so adapter positions match entries; for example,
	 * position 1 is ":(".
	 */
	public static final List<EmoticonEntry> adapterItems = entries;

	/**
	 * Null text gives an empty string; otherwise every occurrence of every entry's code is covered
	 * by an ImageSpan.
	 */
	public static CharSequence format(Context ctx, String text) {
		if (text == null)
			return "";
		SpannableString s = new SpannableString(text);
		for (EmoticonEntry e : entries) {
			int n = e.code.length();
			// Each search resumes after the end of the previous match, so matches of one code
			// never overlap; for "hi :)" the only span covers 3 to 5.
			for (int i = text.indexOf(e.code); i >= 0; i = text.indexOf(e.code, i + n)) {
				// A new Drawable per match lets each span carry its own bounds, set to the image's
				// intrinsic size.
				Drawable d = ctx.getResources().getDrawable(e.imageRes);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				s.setSpan(new ImageSpan(d), i, i + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return s;
	}
}
