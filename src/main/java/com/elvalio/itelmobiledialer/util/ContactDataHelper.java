/*
 * Static look-ups against the Android contacts provider: by phone number through PhoneLookup, by
 * contact id through Contacts, plus starring and photo loading. Single-value reads go through
 * first(), which takes column 0 of the first row and closes the cursor. first() returns null when
 * there is no cursor or no row, so most public methods return null when nothing matches.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Look-ups in the phone's contacts provider (ContactsContract). */
public final class ContactDataHelper {
    private static String first(Cursor c) {
        if (c == null) {
            return null;
        }
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /**
     * Keeps null as null instead of parsing it.
     */
    private static Uri uri(String s) {
        return s == null ? null : Uri.parse(s);
    }

    /**
     * The number is URI-encoded into PhoneLookup's filter path, and the provider decides which
     * contacts match.
     */
    private static String byNumber(Context ctx, String number, String column) {
        return first(ctx.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[]{column}, null, null, null));
    }

    private static String byId(Context ctx, String contactId, String column) {
        return first(ctx.getContentResolver().query(Uri.withAppendedPath(Contacts.CONTENT_URI, contactId), new String[]{column}, null, null, null));
    }

    /**
     * The stream may be null: try-with-resources skips closing a null resource, so no photo gives
     * null. A failing close also gives null.
     */
    private static Bitmap decode(InputStream in) {
        try (in) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getContactName(Context ctx, String number) {
        return byNumber(ctx, number, PhoneLookup.DISPLAY_NAME);
    }

    public static Bitmap getContactPhoto(Context ctx, String number) {
        String id = byNumber(ctx, number, PhoneLookup._ID);
        // The id comes back from the cursor as text and is parsed to long for the photo stream.
        return id == null ? null : loadContactPhoto(ctx, Long.parseLong(id));
    }

    public static Uri getContactPhotoUri(Context ctx, String number) {
        return uri(byNumber(ctx, number, PhoneLookup.PHOTO_URI));
    }

    /**
     * Returns every number of the contact in provider order. It returns an empty list, never null,
     * when the contact has no numbers or the cursor is null.
     */
    public static ArrayList<String> getPhoneNumbers(Context ctx, String contactId) {
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor c = ctx.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (c != null) {
            while (c.moveToNext()) {
                numbers.add(c.getString(0));
            }
            c.close();
        }
        return numbers;
    }

    public static Uri getPhotoUri(Context ctx, Long contactId) {
        return uri(byId(ctx, "" + contactId, Contacts.PHOTO_URI));
    }

    public static boolean isFavourite(Context ctx, String contactId) {
        // STARRED is read as text, and only 1 counts as starred, so an unknown id is never a
        // favourite.
        return "1".equals(byId(ctx, contactId, Contacts.STARRED));
    }

    public static void setFavourite(Context ctx, String contactId, boolean starred) {
        ContentValues values = new ContentValues();
        values.put(Contacts.STARRED, starred ? 1 : 0);
        // Updates the row matched by _ID; an unknown id changes nothing.
        ctx.getContentResolver().update(Contacts.CONTENT_URI, values, Contacts._ID + "=?", new String[]{contactId});
    }

    public static Bitmap loadContactPhoto(Context ctx, long contactId) {
        // true asks for the high-resolution photo when one exists.
        return decode(Contacts.openContactPhotoInputStream(ctx.getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), true));
    }

    public static Bitmap loadContactPhotoLegacy(Context ctx, long contactId) {
        // Uses the two-argument overload, without the high-resolution preference.
        return decode(Contacts.openContactPhotoInputStream(ctx.getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
    }

    public static Uri getOwnerPhotoUri(Context ctx) {
        // The device owner's profile photo URI, or null.
        return uri(first(ctx.getContentResolver().query(Profile.CONTENT_URI, new String[]{Profile.PHOTO_URI}, null, null, null)));
    }
}
