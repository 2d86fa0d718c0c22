/*
 * Creates a new empty .jpg file with a unique IMG_ name in the public Pictures directory, making
 * that directory first if needed; an IOException passes to the caller.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/** Creates image files for the camera. */
public final class ImageFileHelper {
	public static File createImageFile() throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return File.createTempFile("IMG_", ".jpg", dir);
	}
}
