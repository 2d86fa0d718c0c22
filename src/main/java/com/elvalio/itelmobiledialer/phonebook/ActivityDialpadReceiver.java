/*
 * Undoes PhoneNumberAdapter's tap. On any broadcast it hides ShowDetailsActivity's call/SMS/IM
 * panel and makes the number list clickable again. That clickable flag is what lets the next tap
 * reopen the panel.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/** The dialer took over a request: closes ShowDetailsActivity's option panel. */
final class ActivityDialpadReceiver extends BroadcastReceiver {
    private final ShowDetailsActivity activity;

    ActivityDialpadReceiver(ShowDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.optionsLayout.setVisibility(View.GONE);
        activity.phoneNumberList.setClickable(true);
    }
}
