/*
 * Keeps instant messages, people with presence, and chat groups in one SQLite database,
 * contacts.db, through a single process-wide instance. A message belongs either to a one-to-one
 * chat (a number with a null groupid) or to a group (groupid set); where builds the matching
 * filter for reads and read-marking. The helpers str and num read one value, and upsert updates by
 * a unique key and inserts only when nothing matched. A group's members are stored as one
 * semicolon-joined string.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvalio.itelmobiledialer.util.ContactDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SQLite store of instant messages, messaging people with their presence, and chat groups. */
public final class ContactManager extends SQLiteOpenHelper {
	/**
	 * Created on the first getInstance call from the application context, so the helper does not
	 * hold on to a caller's activity.
	 */
	private static ContactManager instance;
	/**
	 * Column list shared by getMessages and getConversations, so both cursors have the same column
	 * order.
	 */
	private static final String MSG = "SELECT _id,number,groupid,body,incoming,time FROM messages";
	private final Context context;

	private ContactManager(Context ctx) {
		super(ctx, "contacts.db", null, 1);
		context = ctx;
	}

	/**
	 * Synchronized so that two threads making the first call cannot create two helpers on the same
	 * file.
	 */
	public static synchronized ContactManager getInstance(Context ctx) {
		if (instance == null)
			instance = new ContactManager(ctx.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// unread starts as 1 only for incoming rows and is cleared by markRead; time is
		// System.currentTimeMillis at insert.
		db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT,number TEXT,groupid TEXT,body TEXT,incoming INTEGER,time INTEGER,unread INTEGER)");
		// The UNIQUE number here and the UNIQUE groupid in chatgroups are the keys upsert matches
		// on.
		db.execSQL("CREATE TABLE people(_id INTEGER PRIMARY KEY AUTOINCREMENT,number TEXT UNIQUE,name TEXT,presencestate INTEGER,presencenote TEXT)");
		db.execSQL("CREATE TABLE chatgroups(_id INTEGER PRIMARY KEY AUTOINCREMENT,groupid TEXT UNIQUE,name TEXT,members TEXT,removal INTEGER,access INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int from, int to) {
	}

	/**
	 * Returns the first column of the first row, or null when no row matches; null arguments
	 * become "" because binding a null string argument throws, and this rewrites the caller's
	 * array in place.
	 */
	private String str(String sql, String... args) {
		for (int i = 0; i < args.length; i++)
			if (args[i] == null)
				args[i] = "";
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private int num(String sql, String... args) {
		String s = str(sql, args);
		// A missing row or a NULL column gives 0; for example, an unknown number has presence
		// state 0.
		return s == null ? 0 : Integer.parseInt(s);
	}

	/**
	 * Updates first and inserts only when no row matched, so an existing row keeps its _id. For
	 * example, two setPresence calls for 5551001 leave one row.
	 */
	private void upsert(String table, String key, String value, ContentValues v) {
		v.put(key, value);
		SQLiteDatabase db = getWritableDatabase();
		if (db.update(table, v, key + "=?", new String[] { value }) == 0)
			db.insert(table, null, v);
	}

	/**
	 * Returns the clause and its one bind value; a group id takes precedence over a number. For
	 * example, ("5551002", null) gives " WHERE number=? AND groupid IS NULL" with "5551002", so
	 * that number's group messages stay out of its one-to-one chat.
	 */
	private static String[] where(String number, String groupId) {
		return groupId != null ? new String[] { " WHERE groupid=?", groupId }
				: new String[] { " WHERE number=? AND groupid IS NULL", number == null ? "" : number };
	}

	/**
	 * Keeps digits only, e.g. "+1 (555) 100-2" becomes "15551002".
	 */
	public String normalizeNumber(String number) {
		return number == null ? null : number.replaceAll("[^0-9]", "");
	}

	/**
	 * Returns the new row id (-1 if SQLite rejects the insert); outgoing messages are stored
	 * already read.
	 */
	public long addMessage(String number, String groupId, String text, boolean incoming) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("groupid", groupId);
		v.put("body", text);
		v.put("incoming", incoming ? 1 : 0);
		v.put("unread", incoming ? 1 : 0);
		v.put("time", System.currentTimeMillis());
		return getWritableDatabase().insert("messages", null, v);
	}

	public void deleteMessage(long id) {
		getWritableDatabase().delete("messages", "_id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * The inner query takes the newest limit rows by _id and the outer one reorders them oldest
	 * first; with ids 1 to 10 and limit 3 the cursor holds 8, 9, 10.
	 */
	public Cursor getMessages(String number, String groupId, int limit) {
		String[] w = where(number, groupId);
		return getReadableDatabase().rawQuery("SELECT * FROM (" + MSG + w[0]
				+ " ORDER BY _id DESC LIMIT ?) ORDER BY _id", new String[] { w[1], String.valueOf(limit) });
	}

	/**
	 * One row per conversation: the latest message of each group and of each number's one-to-one
	 * chat. Grouping on groupid IS NULL as well keeps apart a group id and a number that happen to
	 * be equal, and the newest conversation comes first.
	 */
	public Cursor getConversations() {
		return getReadableDatabase().rawQuery(MSG + " WHERE _id IN (SELECT MAX(_id) FROM messages"
				+ " GROUP BY groupid IS NULL,IFNULL(groupid,number)) ORDER BY _id DESC", null);
	}

	public void markRead(String number, String groupId) {
		String[] w = where(number, groupId);
		getWritableDatabase().execSQL("UPDATE messages SET unread=0" + w[0], new Object[] { w[1] });
	}

	/**
	 * Counts only one-to-one messages; unread group messages from the same number are not
	 * included.
	 */
	public int getUnreadMessageCount(String number) {
		return num("SELECT COUNT(*) FROM messages WHERE number=? AND groupid IS NULL AND unread=1", number);
	}

	public Cursor getPeople() {
		// Sorts by name, falling back to the number when the name is null, ignoring case.
		return getReadableDatabase().rawQuery("SELECT _id,number,name,presencestate,presencenote FROM people"
				+ " ORDER BY IFNULL(name,number) COLLATE NOCASE", null);
	}

	public void setPresence(String number, int state, String note) {
		ContentValues v = new ContentValues();
		// The name is looked up again from phone contacts on every presence update, so renamed
		// contacts are picked up.
		v.put("name", ContactDataHelper.getContactName(context, number));
		v.put("presencestate", state);
		v.put("presencenote", note);
		upsert("people", "number", number, v);
	}

	public int getOnlineStatus(String number) {
		int s = getPresenceState(number);
		// States 1 to 3 count as online (1); 0, unknown numbers and any other state give 0.
		return s >= 1 && s <= 3 ? 1 : 0;
	}

	public int getPresenceState(String number) {
		return num("SELECT presencestate FROM people WHERE number=?", number);
	}

	public void saveGroup(String groupId, String name, String members, int memberRemovalFlag, int groupAccessFlag) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("members", members);
		v.put("removal", memberRemovalFlag);
		v.put("access", groupAccessFlag);
		upsert("chatgroups", "groupid", groupId, v);
	}

	public String getGroupName(String groupId) {
		return str("SELECT name FROM chatgroups WHERE groupid=?", groupId);
	}

	public String[] getGroupMembers(String groupId) {
		String m = str("SELECT members FROM chatgroups WHERE groupid=?", groupId);
		// A missing group or an empty string gives an empty array; "5551001;5551002" gives two
		// entries.
		return m == null || m.length() == 0 ? new String[0] : m.split(";");
	}

	/** The members but this phone's own number (the account's username). */
	public String[] getOtherGroupMembers(String groupId) {
		// Copied into an ArrayList because the Arrays.asList list cannot shrink; remove drops only
		// the first entry equal to the username and leaves the list alone if none matches.
		List<String> members = new ArrayList<String>(Arrays.asList(getGroupMembers(groupId)));
		members.remove(context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", ""));
		return members.toArray(new String[0]);
	}

	public int getMemberRemovalFlag(String groupId) {
		return num("SELECT removal FROM chatgroups WHERE groupid=?", groupId);
	}

	public int getGroupAccessFlag(String groupId) {
		return num("SELECT access FROM chatgroups WHERE groupid=?", groupId);
	}
}
