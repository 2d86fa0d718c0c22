/*
 * A CursorAdapter for the people-selection list. Each contact row shows a name or number, a
 * presence icon, the presence note with emoticons, a picture and an unread badge. The adapter also
 * tracks which numbers are ticked. newView inflates a row once and caches its child views in a
 * ContactRowHolder tag, and bindView refills those views every time the row is recycled. The
 * cursor passed to super is null, so the list stays empty until a cursor is supplied. Tick state
 * comes from selectedNumbers, which the activity reads back through getSelectedNumbers.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.itelmobiledialer.util.Emoticons;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.util.ArrayList;

final class ImsPeopleCursorAdapter
        extends android.support.v4.widget.CursorAdapter {
    final IMSPeopleSelectionActivity activity;


    /**
     * Holds the phone numbers whose checkbox is ticked, as a raw list. Nothing here prevents the
     * same number from appearing twice.
     */
    ArrayList selectedNumbers = null;

    public ImsPeopleCursorAdapter(IMSPeopleSelectionActivity activity) {
        super(activity, null, false);
        this.activity = activity;
        selectedNumbers = new ArrayList();
    }

    // creates a row view and attaches its holder
    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.ims_contact_selection_row, null);
        ContactRowHolder holder = new ContactRowHolder();
        holder.nameText = (TextView) view.findViewById(R.id.name);
        holder.stateImage = (ImageView) view.findViewById(R.id.state);
        holder.statusText = (TextView) view.findViewById(R.id.status);
        holder.notificationText = (TextView) view.findViewById(R.id.notification);
        holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
        holder.selectionCheckBox = (CheckBox) view.findViewById(R.id.checkBoxSelection);
        view.setTag(holder);
        return view;
    }

    // fills a row from the current cursor position
    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        ContactRowHolder holder = (ContactRowHolder) view.getTag();
        // Columns are looked up by name on every bind, so the cursor must provide number,
        // presencestate, presencenote and name.
        String number = cursor.getString(cursor.getColumnIndex("number"));
        int presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));
        String note = cursor.getString(cursor.getColumnIndex("presencenote"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        // A null or empty name falls back to the number. For example, an unnamed contact 5551234
        // is shown as 5551234.
        if (name != null && !name.equals("")) {
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText(number);
        }
        holder.statusText.setText(Emoticons.format(context, note));
        // Presence codes map as 1 online, 2 busy and 3 away. Every other value, including 0, shows
        // the offline icon.
        if (presenceState == 1) {
            holder.stateImage.setBackgroundResource(android.R.drawable.presence_online);
        } else if (presenceState == 3) {
            holder.stateImage.setBackgroundResource(android.R.drawable.presence_away);
        } else if (presenceState == 2) {
            holder.stateImage.setBackgroundResource(android.R.drawable.presence_busy);
        } else {
            holder.stateImage.setBackgroundResource(android.R.drawable.presence_offline);
        }
        // numbers listed here get their picture reloaded once
        if (IMSPeopleSelectionActivity.updatedImageNumbers.contains(number)) {
            activity.imageLoader.loadImage(number, holder.contactImage, true);
            // The number is removed after its first forced load, so later binds of the same row
            // pass false.
            IMSPeopleSelectionActivity.updatedImageNumbers.remove(number);
        } else {
            activity.imageLoader.loadImage(number, holder.contactImage, false);
        }
        // The unread count is queried once per bind, on the thread doing the binding.
        int unreadCount = ContactManager.getInstance(activity).getUnreadMessageCount(number);
        String count = String.valueOf(unreadCount);
        // The badge appears only for a positive count. A count of 0 uses GONE, so the badge takes
        // no space in the row.
        if (unreadCount > 0) {
            holder.notificationText.setVisibility(View.VISIBLE);
            holder.notificationText.setText(count);
        } else {
            holder.notificationText.setVisibility(View.GONE);
        }
        // New listeners are attached on every bind because recycled views would otherwise keep the
        // previous row's holder and number.
        view.setOnClickListener(new RowClickListener(this, holder));
        // The listener for this row's number is set before setChecked. When setChecked changes the
        // state of a recycled checkbox, the callback therefore receives the right number and not
        // the number of the row the view last showed.
        holder.selectionCheckBox.setOnCheckedChangeListener(new SelectionChangeListener(this, number));
        if (selectedNumbers.contains(number)) {
            holder.selectionCheckBox.setChecked(true);
        } else {
            holder.selectionCheckBox.setChecked(false);
        }
    }

    /**
     * Returns the live list, so the caller sees any later changes and can modify it directly.
     */
    public final ArrayList getSelectedNumbers() {
        return selectedNumbers;
    }
}
