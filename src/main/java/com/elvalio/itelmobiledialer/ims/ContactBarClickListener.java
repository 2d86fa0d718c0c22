/*
 * For a group conversation, shows the members dialog. Otherwise it looks up the conversation's
 * number in the phone's contacts with PhoneLookup and opens ShowDetailsActivity for the first
 * match, passing its id, display name and lookup key. Nothing happens when no contact matches.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;

import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;

/** The contact bar: a group's members, or the details of the contact that has this number. */
final class ContactBarClickListener implements View.OnClickListener {
	private final SendMessageActivity activity;

	ContactBarClickListener(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (SendMessageActivity.isGroup) {
			SendMessageActivity.showGroupMembersDialog(activity, activity.groupMembers);
			return;
		}
		// The number is uri-encoded so characters such as + or # stay part of the lookup path.
		Cursor c = activity.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(SendMessageActivity.number)),
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.LOOKUP_KEY }, null, null, null);
		// A null cursor ends the click with no action.
		if (c == null)
			return;
		if (c.moveToFirst())
			activity.startActivity(new Intent(activity, ShowDetailsActivity.class).putExtra("_id", c.getLong(0)).putExtra("name", c.getString(1)).putExtra("lookup", c.getString(2)));
		c.close();
	}
}
