// Stands in for the phone's contacts provider (authority com.android.contacts): contacts with
// their numbers and starred flag, phone lookup, no photos and an empty profile.
package com.elvalio.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** SQLite-backed stand-in for the ContactsContract uris the app queries and updates. */
public class ContactsProviderStub extends ContentProvider {
    static final String A = "com.android.contacts";
    static final UriMatcher M = new UriMatcher(UriMatcher.NO_MATCH);
    static SQLiteDatabase db;

    static {
        M.addURI(A, "contacts", 1);
        M.addURI(A, "contacts/#", 2);
        M.addURI(A, "contacts/lookup/*/#", 2);
        M.addURI(A, "data/phones", 3);
        M.addURI(A, "phone_lookup/*", 4);
        M.addURI(A, "contacts/#/photo", 5);
        M.addURI(A, "profile", 5);
    }

    /** Registers a fresh, empty provider with Robolectric. */
    public static ContactsProviderStub register() {
        return Robolectric.setupContentProvider(ContactsProviderStub.class, A);
    }

    /** Adds a contact with its numbers; returns its id. */
    public static long addContact(String name, boolean starred, String... numbers) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("starred", starred ? 1 : 0);
        long id = db.insert("contacts", null, v);
        db.execSQL("UPDATE contacts SET lookup='lk'||_id WHERE _id=?", new Object[]{id});
        for (String n : numbers) {
            v.clear();
            v.put("contact_id", id);
            v.put("data1", n);
            v.put("norm", n.replaceAll("\\D", ""));
            db.insert("data", null, v);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT, starred INTEGER, photo_uri TEXT)");
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, norm TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
        switch (M.match(uri)) {
            case 1: return db.query("contacts", p, s, a, null, null, order);
            case 2: return db.query("contacts", p, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
            case 3: return db.query("data", p, s, a, null, null, order);
            case 4: return db.query("contacts", p, "_id IN (SELECT contact_id FROM data WHERE norm=?)", new String[]{uri.getLastPathSegment().replaceAll("\\D", "")}, null, null, null);
            case 5: return new MatrixCursor(p);
            default: return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return M.match(uri) == 1 ? db.update("contacts", v, s, a) : 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        // Stores nothing and returns null for every uri, unlike the platform contacts provider,
        // which inserts rows for its writable uris.
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri has a null type here, while the platform provider reports MIME types for its
        // contact uris.
        return null;
    }
}
