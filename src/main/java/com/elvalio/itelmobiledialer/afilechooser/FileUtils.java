/*
 * Turns a file or content uri into a filesystem path, returning null for any other scheme, an
 * empty result or a query that throws.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Resolves file and content uris to file paths. */
public final class FileUtils {
	public static String getPath(Context ctx, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme()))
			return null;
		Cursor c = null;
		try {
			// A path comes back only when the provider has a _data column; the finally block
			// closes the cursor even when reading fails.
			c = ctx.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}
}
