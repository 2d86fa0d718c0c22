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


    ArrayList selectedNumbers = null;

    public ImsPeopleCursorAdapter(IMSPeopleSelectionActivity imspeopleselectionactivity) {
        super(imspeopleselectionactivity, null, false);
        activity = imspeopleselectionactivity;
        selectedNumbers = new ArrayList();
    }

    // creates a row view and attaches its holder
    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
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
        String s = cursor.getString(cursor.getColumnIndex("number"));
        int i = cursor.getInt(cursor.getColumnIndex("presencestate"));
        String note = cursor.getString(cursor.getColumnIndex("presencenote"));
        String s1 = cursor.getString(cursor.getColumnIndex("name"));
        if (s1 != null && !s1.equals("")) {
            holder.nameText.setText(s1);
        } else {
            holder.nameText.setText(s);
        }
        holder.statusText.setText(Emoticons.format(context, note));
        if (i == 1) {
            holder.stateImage.setBackgroundResource(android.R.drawable.presence_online);
        } else if (i == 3) {
            holder.stateImage.setBackgroundResource(android.R.drawable.presence_away);
        } else if (i == 2) {
            holder.stateImage.setBackgroundResource(android.R.drawable.presence_busy);
        } else {
            holder.stateImage.setBackgroundResource(android.R.drawable.presence_offline);
        }
        // numbers listed here get their picture reloaded once
        if (IMSPeopleSelectionActivity.updatedImageNumbers.contains(s)) {
            activity.imageLoader.loadImage(s, holder.contactImage, true);
            IMSPeopleSelectionActivity.updatedImageNumbers.remove(s);
        } else {
            activity.imageLoader.loadImage(s, holder.contactImage, false);
        }
        i = ContactManager.getInstance(activity).getUnreadMessageCount(s);
        String count = String.valueOf(i);
        if (i > 0) {
            holder.notificationText.setVisibility(View.VISIBLE);
            holder.notificationText.setText(count);
        } else {
            holder.notificationText.setVisibility(View.GONE);
        }
        view.setOnClickListener(new RowClickListener(this, holder));
        holder.selectionCheckBox.setOnCheckedChangeListener(new SelectionChangeListener(this, s));
        if (selectedNumbers.contains(s)) {
            holder.selectionCheckBox.setChecked(true);
        } else {
            holder.selectionCheckBox.setChecked(false);
        }
    }

    public final ArrayList getSelectedNumbers() {
        return selectedNumbers;
    }
}
