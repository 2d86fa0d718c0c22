/*
 * Posts a picture file, a user name and a password as a multipart form to the given URL on a
 * background thread. On an HTTP 200 reply it saves the same bytes as the owner's profile picture
 * file. The main thread then shows the saved picture, scaled to the target view, and broadcasts
 * uploadComplete locally. decodeBitmap and getProfilePictureFile are shared helpers for reading
 * such files.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Uploads the owner's profile picture (multipart POST) and keeps it as the owner's picture file. */
final class ProfilePictureUploader {
	final Context context;

	ProfilePictureUploader(Context context) {
		this.context = context;
	}

	static File getProfilePictureFile(Context ctx, String number) {
		// A null number stands for the owner, so the upload and readers of the owner's picture
		// resolve to the same file name.
		return new File(ctx.getFilesDir(), "profile_" + (number == null ? "owner" : number) + ".jpg");
	}

	static Bitmap decodeBitmap(String path, int reqHeight, int reqWidth) {
		// Returns null for a missing path instead of calling the decoder.
		if (!new File(path).isFile())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inSampleSize = 1;
		// Doubles the sample size while halving once more still leaves both sides at least the
		// requested size. For example, a 2000-high, 1600-wide image asked for 400 by 300 goes 1,
		// 2, 4 and stops, since 2000/8 is 250, below 400. A zero request keeps 1.
		while (reqHeight > 0 && reqWidth > 0 && o.outHeight / (o.inSampleSize * 2) >= reqHeight && o.outWidth / (o.inSampleSize * 2) >= reqWidth)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, o);
	}

	void upload(final String url, final ImageView view, final String username, final String password, final String filePath) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The whole file is read into memory first, so the same bytes can be both sent
					// and saved afterwards.
					ByteArrayOutputStream file = new ByteArrayOutputStream();
					FileInputStream in = new FileInputStream(filePath);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;)
						file.write(buf, 0, n);
					in.close();
					// The boundary comes from the nano time, so each request gets its own; p is
					// the shared opening of every part, up to the field name.
					String b = "ims" + System.nanoTime(), p = "--" + b + "\r\nContent-Disposition: form-data; name=\"";
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
					OutputStream out = c.getOutputStream();
					out.write((p + "username\"\r\n\r\n" + username + "\r\n" + p + "password\"\r\n\r\n" + password + "\r\n" + p + "file\"; filename=\""
							+ new File(filePath).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					file.writeTo(out);
					// The closing boundary adds two dashes after the boundary, ending the form.
					out.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
					out.close();
					// Any status other than 200 leaves the saved picture untouched.
					if (c.getResponseCode() != 200)
						return;
					final File f = getProfilePictureFile(context, null);
					out = new FileOutputStream(f);
					file.writeTo(out);
					out.close();
					// Views may only be changed on the main thread, so display and broadcast are
					// posted there; the view's size at that moment sets the decode size.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(decodeBitmap(f.getAbsolutePath(), view.getHeight(), view.getWidth()));
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("uploadComplete"));
						}
					});
				} catch (IOException e) {
				}
			}
		}.start();
	}
}
