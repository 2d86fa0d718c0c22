/*
 * Sets an ImageView to a number's contact photo or to the no-image drawable when the lookup gave
 * null. Each photo is looked up once per number through ContactDataHelper and then kept in a map.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.util.HashMap;

/** Shows a number's contact photo (cached per number) or the no-image placeholder. */
public class ContactImageLoader {
	final Context context;
	final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public ContactImageLoader(Context context) {
		this.context = context;
	}

	/**
	 * A null photo is cached too, so a number without a photo is not queried again unless force is
	 * true.
	 */
	public void loadImage(String number, ImageView view, boolean force) {
		if (force || !cache.containsKey(number))
			cache.put(number, ContactDataHelper.getContactPhoto(context, number));
		Bitmap b = cache.get(number);
		if (b != null)
			view.setImageBitmap(b);
		else
			view.setImageResource(R.drawable.pic_phonebook_no_image);
	}
}
