/*
 * Checks the owner picture on the status page of the messages tab from end to end. setUp starts a
 * local ProfilePictureServer, stores credentials and its URL in the MobileDialer preferences, and
 * registers P under two authorities. open() walks the dialer GUI to the status fragment and its
 * owner image. choose() clicks upload and returns the camera output file, and result() answers the
 * activity started for a result, so tests call open() and choose() before result(). P.v is shared:
 * it feeds both a picked image's path and the owner photo uri.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import com.elvalio.itelmobiledialer.TestUtil;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;
import com.elvalio.stubs.*;
import java.io.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {
	/**
	 * Answers any uri containing profile or pics with one row holding v as its only value, so the
	 * caller's projection must have exactly one column; a null v gives a row whose value is null,
	 * and other uris go to ContactsProviderStub.
	 */
	static class P extends ContactsProviderStub {
		static String v;
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return (u + "").matches(".*(profile|pics).*") ? new MatrixCursor(p) {{ addRow(new Object[] { v }); }} : super.query(u, p, s, a, o);
		}
	}
	ProfilePictureServer srv;
	IMSFragmentActivity ims;
	ImsStatusFragment page;
	ImageView img;
	@After
	public void reset() {
		TestUtil.reset();
		if (srv != null) srv.close();
	}
	@Before
	public void setUp() throws Exception {
		// Runs the reset first as well, so TestUtil state left by an earlier test cannot leak into
		// this one.
		reset();
		srv = new ProfilePictureServer().start();
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("username", "me")
				.putString("password", "pw").putString("profile_picture_url", srv.url()).commit();
		P.v = null;
		// Registering P under com.android.contacts as well means profile queries see P.v too,
		// which is how showsStoredOwnerOrPlaceholder sets the owner photo.
		for (String a : new String[] { "pics", "com.android.contacts" })
			Robolectric.setupContentProvider(P.class, a);
	}
	void open() {
		var gui = Robolectric.setupActivity(ITelMobileDialerGUI.class);
		gui.getTabHost().setCurrentTabByTag("messages");
		ims = (IMSFragmentActivity) gui.getCurrentActivity();
		ims.rightTab.performClick();
		page = (ImsStatusFragment) ims.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		img = (ImageView) ims.findViewById(R.id.ownerImage);
	}
	/**
	 * Writes a w x 2 PNG and returns the same bytes, so the width alone tells which round's
	 * picture reached the server, the stored file and the view.
	 */
	static byte[] png(File f, int w) throws Exception {
		var o = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		Files.write(f.toPath(), o.toByteArray());
		return o.toByteArray();
	}
	File own() {
		return ProfilePictureUploader.getProfilePictureFile(ims, null);
	}
	File choose() {
		ims.findViewById(R.id.upload_image).performClick();
		return new File(page.imageUri.getPath());
	}
	void result(int code, Intent data) {
		shadowOf(ims).receiveResult(shadowOf(ims).getNextStartedActivityForResult().intent, code, data);
	}
	static Intent pick(String uri) {
		return new Intent().setData(Uri.parse(uri));
	}

	// picker (content uri) and camera (no data, IMAGE_CAPTURE): uploaded, kept, shown
	@Test
	public void uploadsPickedAndCameraPicture() throws Exception {
		open();
		P.v = ims.getCacheDir() + "/p";
		for (int w = 3; w < 8; w += 2) {
			var cam = choose();
			byte[] pic = png(w == 3 ? new File(P.v) : cam, w);
			img.setImageDrawable(null);
			result(-1, w == 3 ? pick("content://pics/1") : w == 5 ? null : new Intent("android.media.action.IMAGE_CAPTURE"));
			assertEquals(w > 3, cam.exists());
			// Polls the main looper up to 999 times, 5 ms apart, until the picture shows; the
			// drawable is then cleared again, so the width check below needs a fresh set during
			// TestUtil.idle().
			for (int i = 0; img.getDrawable() == null && i++ < 999; Thread.sleep(5))
				ShadowLooper.runMainLooperOneTask();
			img.setImageDrawable(null);
			TestUtil.idle();
			assertArrayEquals(pic, srv.file);
			assertEquals("me pw", srv.username + " " + srv.password);
			assertArrayEquals(pic, Files.readAllBytes(own().toPath()));
			assertEquals(w, img.getDrawable().getIntrinsicWidth());
		}
	}

	// missing, cancel, unresolved, no uri: toast, camera file gone, no upload
	@Test
	public void cancelOrUnresolvedUploadsNothing() throws Exception {
		open();
		// Indices 0 and 2 are OK results whose uri does not resolve, and they toast Selected; 1 is
		// a cancel and 3 an OK result with an empty intent, and both toast No image; no round may
		// leave a camera file.
		Intent[] data = { pick("file:///x"), null, pick("content://x/1"), new Intent() };
		for (int i = 0; i < 4; i++) {
			var f = choose();
			result(i == 1 ? 0 : -1, data[i]);
			assertFalse(f.exists());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(i % 2 > 0 ? "No image" : "Selected"));
		}
		// Gives any upload begun on another thread time to reach the server before the null check.
		Thread.sleep(200);
		assertNull(srv.file);
	}

	// opening shows the stored picture, else owner photo, else placeholder
	@Test
	public void showsStoredOwnerOrPlaceholder() throws Exception {
		open();
		assertEquals(R.drawable.pic_phonebook_no_image, shadowOf(img.getDrawable()).getCreatedFromResId());
		P.v = "android.resource://" + ims.getPackageName() + "/" + R.drawable.active;
		open();
		assertEquals(R.drawable.active, shadowOf(img.getDrawable()).getCreatedFromResId());
		// P.v still names the owner photo here, so width 6 proves the stored file wins over it.
		png(own(), 6);
		open();
		assertEquals(6, img.getDrawable().getIntrinsicWidth());
	}
}
