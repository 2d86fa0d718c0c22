/*
 * Flips the starred flag of ShowDetailsActivity's contact. It reads the current STARRED value,
 * writes the opposite, then has the activity redraw.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactDataHelper;

/** Toggles the starred flag of ShowDetailsActivity's contact. */
final class FavouriteClickListener implements View.OnClickListener {
    private final ShowDetailsActivity activity;

    FavouriteClickListener(ShowDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String id = "" + activity.contactId;
        ContactDataHelper.setFavourite(activity, id, !ContactDataHelper.isFavourite(activity, id));
        // Runs after the update, so the redraw sees the new flag.
        activity.refreshFavouriteState();
    }
}
