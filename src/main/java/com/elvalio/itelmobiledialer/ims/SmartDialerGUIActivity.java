/*
 * Shows one conversation by putting a history fragment for the people extra into the content area.
 * Its static fields hold the message last long-pressed and its conversation, which the options
 * popup reads.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** Shows the messages of the number or group given as extra "people". */
public class SmartDialerGUIActivity extends FragmentActivity {
	public static String currentSelectedMessageText;
	public static long currentSelectedMessageId;
	public static String currentPeople;
	static SmartDialerGUIActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		loadFragment(new ImsChatHistoryFragment(getIntent().getStringExtra("people")));
	}

	@Override
	protected void onDestroy() {
		// Clears the static instance only if it still points here, so a newer instance that was
		// already created is kept.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	static void loadFragment(Fragment f) {
		// Does nothing when no instance exists; committing with state loss allowed avoids the
		// exception thrown once state has been saved.
		if (instance != null)
			instance.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commitAllowingStateLoss();
	}
}
