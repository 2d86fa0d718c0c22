/*
 * Hosts the messaging home screen: three tab labels drive a ViewPager that holds the conversation
 * list, the people list and a status page, and a new-message button opens the compose screen. The
 * three fragments are created once in onCreate and handed out by index from the pager adapter.
 * Page changes go to TabPageChangeListener. The static hooks below reload the data of the two list
 * pages.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** The Messages tab: conversations, people and own status on a three-tab pager, and a new message. */
public class IMSFragmentActivity extends FragmentActivity implements View.OnClickListener {
	TextView leftTab, middleTab, rightTab;
	ImsChatHistoryFragment firstPageFragment;
	ImsPeopleFragment secondPageFragment;
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_fragment_activity);
		leftTab = (TextView) findViewById(R.id.leftTab);
		middleTab = (TextView) findViewById(R.id.middleTab);
		rightTab = (TextView) findViewById(R.id.rightTab);
		leftTab.setOnClickListener(this);
		middleTab.setOnClickListener(this);
		rightTab.setOnClickListener(this);
		findViewById(R.id.new_message).setOnClickListener(this);
		// A null people argument makes the history fragment list one row per conversation instead
		// of the messages of one number or group.
		firstPageFragment = new ImsChatHistoryFragment(null);
		secondPageFragment = new ImsPeopleFragment();
		final Fragment statusPage = new ImsStatusFragment();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int i) {
				// Always returns the same instances: index 0 is history, 1 is people, and any
				// other index is the status page.
				return i == 0 ? firstPageFragment : i == 1 ? secondPageFragment : statusPage;
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		pager.setOnPageChangeListener(new TabPageChangeListener(this));
	}

	@Override
	public void onClick(View v) {
		// a new message starts with the pick of a phone contact (SendMessageActivity's contact-pick flow)
		if (v.getId() == R.id.new_message)
			startActivity(new Intent(this, SendMessageActivity.class).putExtra("create_group", true));
		else
			pager.setCurrentItem(v == leftTab ? 0 : v == middleTab ? 1 : 2);
	}

	/**
	 * Reloads the conversation and people cursors; each refresh does nothing until its fragment's
	 * onCreate has built the adapter.
	 */
	static void onFirstTabsSelected(IMSFragmentActivity activity) {
		activity.firstPageFragment.refresh();
		activity.secondPageFragment.refresh();
	}

	static void onLastTabSelected(IMSFragmentActivity activity) {
	}
}
