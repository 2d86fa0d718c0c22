/*
 * Embeds PhoneBookContainerActivity under the id phonebook and uses its window as this activity's
 * content. Each rebuild records SIPProvider's IM flag. A local receiver on messageintent rebuilds
 * only when a changestatus broadcast arrives and the flag differs from the recorded one, so the
 * phone book is recreated for the new IM state.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** The Contacts tab: an ActivityGroup showing PhoneBookContainerActivity, rebuilt when registration changes IM. */
public class RootActivity extends ActivityGroup {
	/**
	 * IM value at the last rebuild; the receiver compares against it.
	 */
	private boolean im;
	private final BroadcastReceiver registered = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("changestatus") && SIPProvider.getInstance().IM != im)
				returnToRoot();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		returnToRoot();
		LocalBroadcastManager.getInstance(this).registerReceiver(registered, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(registered);
		super.onDestroy();
	}

	public void returnToRoot() {
		im = SIPProvider.getInstance().IM;
		// Destroying the old one first makes the following startActivity create a fresh instance
		// instead of reusing the record kept under the same id.
		getLocalActivityManager().destroyActivity("phonebook", true);
		setContentView(getLocalActivityManager().startActivity("phonebook",
				new Intent(this, PhoneBookContainerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}

	public void handleBackPressed() {
		// getParent is the activity embedding this group, so Back closes the whole launcher rather
		// than just the tab.
		getParent().finish();
	}
}
