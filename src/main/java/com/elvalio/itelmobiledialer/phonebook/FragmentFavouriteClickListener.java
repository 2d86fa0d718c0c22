/*
 * Flips the starred flag of ShowDetailsFragment's contact, using the fragment's activity as
 * context, then has the fragment redraw.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactDataHelper;

/** Toggles the starred flag of ShowDetailsFragment's contact. */
final class FragmentFavouriteClickListener implements View.OnClickListener {
    private final ShowDetailsFragment fragment;

    FragmentFavouriteClickListener(ShowDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String id = "" + fragment.contactId;
        // Reads the current flag first, then stores its opposite.
        ContactDataHelper.setFavourite(fragment.getActivity(), id, !ContactDataHelper.isFavourite(fragment.getActivity(), id));
        fragment.refreshFavouriteState();
    }
}
