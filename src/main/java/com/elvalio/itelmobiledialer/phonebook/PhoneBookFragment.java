/*
 * Builds the phone book screen: a ViewPager of AllContactsFragment, then FavouritesFragment when
 * SIPProvider reports IM, then ContactsFragment, with three TextView tabs above. Tab taps move the
 * pager. TabPageChangeListener then highlights the matching tab and calls onTabSelected, which
 * refreshes a list when a details pane is present. The page set is fixed when the view is created,
 * so IM turning on after registration adds no page until the view is rebuilt.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.util.ArrayList;

/**
 * Tabbed phonebook: a ViewPager with three text views acting as tabs.
 */
public class PhoneBookFragment extends Fragment implements View.OnClickListener, TabSelectionListener {
    View rootView;
    private ViewPager viewPager;
    private ContactsFragment contactsFragment;
    private FavouritesFragment favouritesFragment;
    private AllContactsFragment allContactsFragment;
    private TabPagerAdapter pagerAdapter;
    /**
     * The tabs are package-visible so TabPageChangeListener can recolour them.
     */
    TextView allTab;
    TextView subscribedTab;
    TextView favouritesTab;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.phonebook_main, container, false);
        // New fragment instances are made each time the view is built. TabPagerAdapter decides
        // whether a page left by an earlier view is reused or replaced.
        ArrayList fragmentList = new ArrayList();
        this.viewPager = (ViewPager)this.rootView.findViewById(R.id.viewPager);
        allContactsFragment = new AllContactsFragment();
        contactsFragment = new ContactsFragment();
        allTab = (TextView)rootView.findViewById(R.id.all_tab);
        subscribedTab = (TextView)rootView.findViewById(R.id.subscribed_numbers_tab);
        favouritesTab = (TextView)rootView.findViewById(R.id.favourites_tab);

        // Page order matters. All contacts is always page 0. Favourites is page 1 only when IM is
        // on, and contacts is then page 2, otherwise page 1.
        fragmentList.add(allContactsFragment);

        // The subscribed numbers tab is only shown when instant messaging is available
        if(SIPProvider.getInstance().IM) {
            favouritesFragment = new FavouritesFragment();
            fragmentList.add(this.favouritesFragment);
        } else {
            subscribedTab.setVisibility(View.GONE);
        }

        fragmentList.add(this.contactsFragment);
        // The adapter works on this fragment's own FragmentManager, not a child manager.
        pagerAdapter= new TabPagerAdapter(this, fragmentList);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(0);
        allTab.setOnClickListener(this);
        subscribedTab.setOnClickListener(this);
        favouritesTab.setOnClickListener(this);
        // Highlights the all tab to match page 0, selected above.
        allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
        allTab.setTextColor(getResources().getColor(R.color.white));

        // From here on, every page change, whether swiped or from onClick, keeps the tab highlight
        // in step.
        viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
        return this.rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onTabSelected(int position) {
        // Looks for the details pane in the activity's layout, not in this fragment.
        // instantiateItem below returns the fragment already added for that page rather than a new
        // one. Selecting page 1 refreshes page 1, selecting page 2 refreshes page 0, and page 0
        // refreshes nothing.
        ShowDetailsFragment showDetailsFragment = (ShowDetailsFragment)this.getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);
        // Only acts when a details fragment sits in the layout, as in the two-pane layout.
        if(showDetailsFragment != null) {
            // Page 1 is the favourites or, without IM, the contacts fragment; both are
            // AllContactsFragments, as page 0 is.
            if(position == 1) {
                Log.d("Jdoe", "From Contact View");
                ((AllContactsFragment)this.pagerAdapter.instantiateItem(this.viewPager, 1)).refresh();
            } else if(position == 2) {
                Log.d("Jdoe", "From Show Fav");
                ((AllContactsFragment)this.pagerAdapter.instantiateItem(this.viewPager, 0)).refresh();
            }
        }

    }

    @Override
    public void onClick(View v) {
        Log.v("Tab id",v.getId()+"");
        // Tabs map to fixed page indices 0, 1 and 2; without IM only two pages exist.
        switch (v.getId()) {
            case R.id.all_tab:
                viewPager.setCurrentItem(0);
                break;
            case R.id.subscribed_numbers_tab:
                // The subscribed tab is hidden without IM, so this case only runs when page 1 is
                // FavouritesFragment.
                viewPager.setCurrentItem(1);
                break;
            case R.id.favourites_tab:
                // Without IM only pages 0 and 1 exist. ViewPager clamps 2 to the last page, 1,
                // which is then ContactsFragment.
                viewPager.setCurrentItem(2);
                break;

            default:
                break;
        }
    }
}
