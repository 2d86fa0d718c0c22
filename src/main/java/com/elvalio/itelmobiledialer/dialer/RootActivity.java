package com.elvalio.itelmobiledialer.dialer;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;

/** The Contacts tab: an ActivityGroup showing PhoneBookContainerActivity. */
public class RootActivity extends ActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		returnToRoot();
	}

	public void returnToRoot() {
		getLocalActivityManager().destroyActivity("phonebook", true);
		setContentView(getLocalActivityManager().startActivity("phonebook",
				new Intent(this, PhoneBookContainerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	}

	public void handleBackPressed() {
		getParent().finish();
	}
}
