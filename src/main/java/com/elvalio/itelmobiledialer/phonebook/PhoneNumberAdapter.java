/*
 * Shows a contact's numbers as plain text rows and handles every row's click itself. A tap while
 * the list is clickable stores the number on ShowDetailsActivity, shows the options panel and
 * makes the list unclickable. That blocks further picks until ActivityDialpadReceiver restores the
 * list.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** ShowDetailsActivity's numbers; a tap picks the number and opens the call/SMS/IM panel. */
class PhoneNumberAdapter extends ArrayAdapter<String> implements View.OnClickListener {
    private final ShowDetailsActivity activity;

    @SuppressWarnings("unchecked")
    PhoneNumberAdapter(ShowDetailsActivity activity, Context context, ArrayList numbers) {
        // simple_list_item_1 rows are TextViews, which onClick casts to read the number.
        super(context, android.R.layout.simple_list_item_1, numbers);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // The listener is set on every row, recycled ones too, so each click reaches onClick with
        // its own row.
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View v) {
        if (activity.phoneNumberList.isClickable()) {
            activity.phoneNumber = ((TextView) v).getText().toString();
            activity.optionsLayout.setVisibility(View.VISIBLE);
            activity.phoneNumberList.setClickable(false);
        }
    }
}
