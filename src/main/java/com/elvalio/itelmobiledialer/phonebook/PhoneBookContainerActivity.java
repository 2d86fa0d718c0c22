/*
 * Hosts the phone book list and the contact details in one screen, switching between them with
 * support-library fragment transactions. On a layout with fragment_container, onCreate adds a
 * PhoneBookFragment that receives the intent extras, and showContactDetails either refreshes a
 * details fragment that is already in the layout or swaps a new one into the container on the back
 * stack. A back press first closes an open options panel, then pops the details, and otherwise
 * goes to the parent RootActivity, so this activity has to run embedded in that parent.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

public class PhoneBookContainerActivity extends FragmentActivity implements ShowDetailsHost {
    private PhoneBookFragment phoneBookFragment;

    @Override
    public final void showContactDetails(Bundle args) {
        // A details fragment found by its layout id is already on screen beside the list, so it is
        // refreshed in place rather than replaced.
        ShowDetailsFragment showDetailsFragment = (ShowDetailsFragment)this.getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);
        if(showDetailsFragment != null) {
            showDetailsFragment.updateDetails(args);
        } else {
            showDetailsFragment = new ShowDetailsFragment();
            showDetailsFragment.setArguments(args);
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            // The tag "showDetailsFragment" is what hideShowOptions and onBackPressed look up to
            // tell that the details are showing.
            transaction.replace(R.id.fragment_container, showDetailsFragment, "showDetailsFragment");
            // Putting the transaction on the back stack lets super.onBackPressed pop the details
            // and bring the phone book list back.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    public final void hideShowOptions() {
        boolean detailsShown;
        // The details count as shown when the layout holds the details fragment or one was added
        // under the tag.
        if(this.getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) == null && this.getSupportFragmentManager().findFragmentByTag("showDetailsFragment") == null) {
            detailsShown = false;
        } else {
            detailsShown = true;
        }

        if(detailsShown) {
            View showOptionsLayout = this.findViewById(R.id.show_options_layout);
            ListView phoneList = (ListView)this.findViewById(R.id.phoneno);
            // Without an options layout in the view tree this method does nothing at all.
            if(showOptionsLayout != null) {
                // An open options panel is closed first, and only a second back leaves the details.
                if(showOptionsLayout.getVisibility() == View.VISIBLE) {
                    showOptionsLayout.setVisibility(View.GONE);
                    phoneList.setClickable(true);
                } else {
                    super.onBackPressed();
                }
            }
        }

    }

    /**
     * Works only while this activity is embedded with a RootActivity parent; otherwise the cast or
     * the call throws.
     */
    public final void dismissToRoot() {
        ((RootActivity)this.getParent()).returnToRoot();
    }

    @Override
    public void onBackPressed() {
        boolean detailsShown;
        if(this.getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) == null && this.getSupportFragmentManager().findFragmentByTag("showDetailsFragment") == null) {
            detailsShown = false;
        } else {
            detailsShown = true;
        }

        if(detailsShown) {
            View showOptionsLayout = this.findViewById(R.id.show_options_layout);
            ListView phoneList = (ListView)this.findViewById(R.id.phoneno);
            // When the details are shown but the options layout is missing, the press falls
            // through to the parent below.
            if(showOptionsLayout != null) {
                if(showOptionsLayout.getVisibility() == View.VISIBLE) {
                    showOptionsLayout.setVisibility(View.GONE);
                    phoneList.setClickable(true);
                } else {
                    super.onBackPressed();
                }

                // Once the details branch has handled the press, RootActivity is not told about
                // it.
                return;
            }
        }

        ((RootActivity)this.getParent()).handleBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_phone_book_container);
        if(this.findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager restores the fragment it added before, so adding
            // another here would stack a duplicate.
            if(savedInstanceState == null) {
                this.phoneBookFragment = new PhoneBookFragment();
                this.phoneBookFragment.setArguments(this.getIntent().getExtras());
                this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.phoneBookFragment).commit();
            }

        } else {
            // A layout without the container is shown as it is, with only its title view hidden.
            this.findViewById(R.id.title).setVisibility(View.GONE);
        }
    }
}
