/*
 * Serves the fragments it is given as FragmentPagerAdapter pages and never creates new ones.
 * Before the parent looks up a page by its tag, instantiateItem clears out any fragment left at
 * that tag by an earlier page set or an earlier view. The parent then either re-attaches the right
 * fragment or asks getItem.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/** Pages of the phone book over the given fragments. */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final FragmentManager manager;
    private final ArrayList fragments;

    public TabPagerAdapter(Fragment owner, ArrayList fragments) {
        super(owner.getFragmentManager());
        // Kept for instantiateItem; it is the same manager passed to the parent.
        this.manager = owner.getFragmentManager();
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // r7 has no child fragment manager: a page still in the owner's earlier view is rebuilt in this one,
        // and one that held this position in another page set gives way to this set's page.
        Fragment old = manager.findFragmentByTag("android:switcher:" + container.getId() + ":" + position);
        // The tag is the parent's own name for a page, so old is whatever fragment the parent
        // would reuse. A different class is removed at once, and pending transactions run, so the
        // parent calls getItem instead. For example, FavouritesFragment may sit at position 1 when
        // the new set without IM has ContactsFragment there.
        if (old != null && old.getClass() != getItem(position).getClass()) {
            manager.beginTransaction().remove(old).commit();
            manager.executePendingTransactions();
        } else if (old != null && old.getView() != null && old.getView().getParent() != container) {
            // Same class, but its view lives in another container. Detaching lets the parent's
            // attach rebuild the view in this one.
            manager.beginTransaction().detach(old).commit();
        }
        return super.instantiateItem(container, position);
    }
}
