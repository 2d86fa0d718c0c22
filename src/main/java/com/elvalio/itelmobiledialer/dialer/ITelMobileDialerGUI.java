/*
 * Launcher activity hosting the Contacts (RootActivity) and Messages (IMSFragmentActivity) tabs,
 * tagged contacts and messages. onCreate registers a DialerReceiver for dialer commands and the
 * dialer's own broadcasts, copies any stored profile picture URL, and starts SIPProvider when a
 * switch host is stored. onDestroy undoes each of those steps. online and AppForegroundTracker
 * tell the rest of the app whether the launcher exists and is in front.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.ims.ImsStatusFragment;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForegroundTracker;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

/** The launcher (Contacts and Messages tabs) and the dialer: registers, DialerReceiver acts (also on the end of a call). */
public class ITelMobileDialerGUI extends TabActivity {
	/**
	 * True from onCreate until onDestroy.
	 */
	public static volatile boolean online;
	private DialerReceiver receiver;
	/**
	 * Records that this activity started SIPProvider, so onDestroy stops it only in that case.
	 */
	private boolean started;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_tabs);
		online = true;
		receiver = new DialerReceiver(this);
		IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent");
		// Listening on broadcastfromdialer as well lets DialerReceiver see call_state broadcasts
		// and reset the audio mode when a call ends.
		filter.addAction("com.elvalio.dialer.broadcastfromdialer");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		String url = prefs.getString("profile_picture_url", null);
		if (url != null)
			ImsStatusFragment.profilePictureUrl = url;
		String host = prefs.getString("switch_host", null);
		if (host != null) {
			// Missing values fall back to port 5060 and an empty username and password; without
			// switch_host, no registration is attempted.
			SIPProvider.getInstance().start(getApplicationContext(), host, prefs.getInt("switch_port", 5060),
					prefs.getString("username", ""), prefs.getString("password", ""));
			started = true;
		}
		TabHost tabs = getTabHost();
		tabs.addTab(tabs.newTabSpec("contacts").setIndicator(getString(R.string.tab_contacts))
				.setContent(new Intent(this, RootActivity.class)));
		tabs.addTab(tabs.newTabSpec("messages").setIndicator(getString(R.string.tab_messages))
				.setContent(new Intent(this, IMSFragmentActivity.class)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppForegroundTracker.markForeground();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// onUserLeaveHint runs when the user chooses to leave, e.g. with Home, not on every pause.
		AppForegroundTracker.markBackground();
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no dialer command reaches the receiver while SIP is being
		// stopped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (started)
			SIPProvider.getInstance().stop();
		online = false;
		super.onDestroy();
	}
}
