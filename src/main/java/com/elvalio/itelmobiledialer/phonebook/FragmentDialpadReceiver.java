/*
 * Does for ShowDetailsFragment what ActivityDialpadReceiver does for the activity. On any
 * broadcast it hides the option panel and makes the number list clickable again, so the next
 * number tap reopens the panel.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/** The dialer took over a request: closes ShowDetailsFragment's option panel. */
final class FragmentDialpadReceiver extends BroadcastReceiver {
    private final ShowDetailsFragment fragment;

    FragmentDialpadReceiver(ShowDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.optionsLayout.setVisibility(View.GONE);
        fragment.phoneNumberList.setClickable(true);
    }
}
