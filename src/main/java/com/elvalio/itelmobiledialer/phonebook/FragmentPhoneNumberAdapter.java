/*
 * Reuses PhoneNumberAdapter's rows and click wiring, but writes the tapped number and panel state
 * into ShowDetailsFragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/** ShowDetailsFragment's numbers; a tap picks the number and opens the call/SMS/IM panel. */
final class FragmentPhoneNumberAdapter extends PhoneNumberAdapter {
    private final ShowDetailsFragment fragment;

    FragmentPhoneNumberAdapter(ShowDetailsFragment fragment, Context context, ArrayList numbers) {
        // No activity is passed. The parent only reads it in onClick, which this class overrides,
        // so it is never used.
        super(null, context, numbers);
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A non-clickable list means the panel is already open. Further taps are ignored until
        // FragmentDialpadReceiver resets it.
        if (fragment.phoneNumberList.isClickable()) {
            fragment.phoneNumber = ((TextView) v).getText().toString();
            fragment.optionsLayout.setVisibility(View.VISIBLE);
            fragment.phoneNumberList.setClickable(false);
        }
    }
}
