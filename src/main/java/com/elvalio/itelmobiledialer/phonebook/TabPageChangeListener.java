/*
 * On every page change, recolours the three tabs so only the selected page's tab is highlighted.
 * It then forwards the page position to PhoneBookFragment.onTabSelected.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** Highlights the phone book tab of the selected page and tells the fragment. */
final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * Indexed by tab: 0 left (all), 1 middle (subscribed), 2 right (favourites). SELECTED holds
     * the matching highlighted drawables.
     */
    private static final int[] PLAIN = {R.drawable.viewpager_tab_background_left, R.drawable.viewpager_tab_background_middle, R.drawable.viewpager_tab_background_right};
    private static final int[] SELECTED = {R.drawable.viewpager_tab_background_left_selected, R.drawable.viewpager_tab_background_middle_selected, R.drawable.viewpager_tab_background_right_selected};
    private final PhoneBookFragment fragment;

    TabPageChangeListener(PhoneBookFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPageSelected(int position) {
        // Kept in the same tab order as PLAIN and SELECTED.
        TextView[] tabs = {fragment.allTab, fragment.subscribedTab, fragment.favouritesTab};
        // Without IM the subscribed tab is hidden and page 1 is the favourites tab's.
        int tab = position == 1 && fragment.subscribedTab.getVisibility() != View.VISIBLE ? 2 : position;
        // For example, without IM, page 1 gives tab 2: tab 2 turns white on its selected drawable,
        // and tabs 0 and 1 turn black on plain ones. The hidden tab is updated too.
        for (int i = 0; i < 3; i++) {
            tabs[i].setBackgroundResource(i == tab ? SELECTED[i] : PLAIN[i]);
            tabs[i].setTextColor(fragment.getResources().getColor(i == tab ? R.color.white : R.color.black));
        }
        // Passes the page position, not the tab index.
        fragment.onTabSelected(position);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
