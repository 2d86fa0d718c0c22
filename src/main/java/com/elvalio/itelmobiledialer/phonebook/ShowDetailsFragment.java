/*
 * Shows one contact's details as a fragment inside PhoneBookContainerActivity and can switch to
 * another contact without being recreated. onCreateView takes the contact bundle from saved state
 * or from the arguments, and when neither exists it sets the static isEmptyState and leaves the
 * name, numbers and photo unfilled. updateDetails loads a new contact into the existing views and
 * sets the static dataUpdated, and onSaveInstanceState keeps whichever contact is current. The
 * call, SMS and IMS buttons broadcast to the dialer just as the activity's buttons do, but the
 * pane stays open; the photo goes into a ParallaxScrollView.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.util.AppForegroundTracker;
import com.elvalio.itelmobiledialer.util.ContactDataHelper;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.util.ArrayList;

public class ShowDetailsFragment extends Fragment implements View.OnClickListener {
    private Handler handler;
    private ImageButton favButton = null;
    private String contactName = null;
    /**
     * Holds -1 when the bundle has no "_id".
     */
    Long contactId = null;
    String phoneNumber = "";
    LinearLayout optionsLayout = null;
    private ImageButton callButton = null;
    ImageButton smsButton = null;
    ImageButton imsButton = null;
    private Bitmap contactBitmap = null;
    private ImageView contactImage;
    private View rootView;
    private TextView displayNameView;
    ParallaxScrollView scrollView;
    ListView phoneNumberList;
    /**
     * The bundle of the contact on screen, from onCreateView or updateDetails; onSaveInstanceState
     * writes it out.
     */
    private Bundle arguments;
    /**
     * Static, so it is shared by every instance; each onCreateView overwrites it.
     */
    public static boolean isEmptyState;
    /**
     * Static; updateDetails sets it to true, and nothing in this class resets it.
     */
    public static boolean dataUpdated = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.phonebook_show_details, container,
                false);
        boolean noData;
        Bundle data;
        // The saved state (the contact last shown, also after updateDetails) takes precedence over
        // the arguments
        if (savedInstanceState != null && savedInstanceState.getBundle("dataKey") != null) {
            data = savedInstanceState.getBundle("dataKey");
        } else if (this.getArguments() != null) {
            data = this.getArguments();
        } else {
            data = null;
        }

        if (data == null) {
            noData = true;
        } else {
            noData = false;
        }

        isEmptyState = noData;
        if (!noData) {
            this.arguments = data;
            this.contactName = this.arguments.getString("name");
            this.contactId = Long.valueOf(this.arguments.getLong("_id", -1L));
        }

        this.handler = new Handler(this.getActivity().getMainLooper());
        this.optionsLayout = (LinearLayout) this.rootView.findViewById(R.id.show_options_layout);
        this.callButton = (ImageButton) this.optionsLayout.findViewById(R.id.call_button);
        this.callButton.setOnClickListener(this);
        this.smsButton = (ImageButton) this.optionsLayout.findViewById(R.id.sms_button);
        this.smsButton.setOnClickListener(this);
        this.imsButton = (ImageButton) this.optionsLayout.findViewById(R.id.ims_button);
        this.imsButton.setOnClickListener(this);
        this.optionsLayout.setVisibility(View.GONE);
        // Registered on every onCreateView; onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.dialpadReceiver, new
                IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        this.displayNameView = (TextView) this.rootView.findViewById(R.id.display_name);
        this.phoneNumberList = (ListView) this.rootView.findViewById(R.id.phoneno);
        this.favButton = (ImageButton) this.rootView.findViewById(R.id.fav);
        this.favButton.setOnClickListener(new FragmentFavouriteClickListener(this));
        this.contactImage = (ImageView) this.rootView.findViewById(R.id.contact_image);
        // The photo needs a non-null contactId, so it is loaded only when data exists.
        if (!isEmptyState) {
            this.scrollView = (ParallaxScrollView) this.rootView.findViewById(R.id.scrollView);
            this.loadContactImage();
        }

        if (!isEmptyState) {
            // Favourite state, numbers and name are filled only for a real contact; in the empty
            // state these views stay blank until updateDetails is called.
            this.refreshFavouriteState();
            ArrayList numbers = ContactDataHelper.getPhoneNumbers(this.getActivity(), "" + this.contactId);
            this.displayNameView.setText(this.contactName);
            this.phoneNumberList.setAdapter(new FragmentPhoneNumberAdapter(this,
                    this.getActivity(), numbers));
        }

        return this.rootView;
    }

    final void refreshFavouriteState() {
        boolean isFavourite;
        try {
            // Any failure while reading the favourite flag leaves the star off.
            isFavourite = ContactDataHelper.isFavourite(this.getActivity(), "" + this.contactId);
        } catch (Exception ex) {
            Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + ex.getMessage() + ")");
            isFavourite = false;
        }

        if (isFavourite) {
            this.favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        } else {
            this.favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
        }

    }

    private void sendDialerIntent(String key, String data) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, data);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void loadContactImage() {
        // Above API 14 the photo is loaded with loadContactPhoto, and on older versions with the
        // legacy loader.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.contactBitmap = ContactDataHelper.loadContactPhoto(this.getActivity(), this.contactId.longValue());
        } else {
            this.contactBitmap = ContactDataHelper.loadContactPhotoLegacy(this.getActivity(), this.contactId.longValue());
        }

        // A null photo shows the placeholder, not the previous contact's photo.
        if (this.contactBitmap != null) {
            this.contactImage.setImageBitmap(this.contactBitmap);
        } else {
            this.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        }

        // After an empty start the scroll view was never looked up, so it is found here the first
        // time updateDetails loads a photo.
        if (this.scrollView == null) {
            this.scrollView = (ParallaxScrollView) this.rootView.findViewById(R.id.scrollView);
        }

        this.scrollView.setParallaxImage(this.contactImage);
    }

    private BroadcastReceiver dialpadReceiver = new FragmentDialpadReceiver(this);

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "dataKey", which onCreateView reads before the arguments.
        if (this.arguments != null) {
            outState.putBundle("dataKey", this.arguments);
        }

    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Must run after onCreateView, because it writes into the views found there; no fragment
     * transaction is made.
     */
    public final void updateDetails(Bundle args) {
        dataUpdated = true;
        this.arguments = args;
        this.contactName = args.getString("name");
        this.contactId = Long.valueOf(args.getLong("_id", -1L));
        this.refreshFavouriteState();
        ArrayList numbers = ContactDataHelper.getPhoneNumbers(this.getActivity(), "" + this.contactId);
        this.displayNameView.setText(this.contactName);
        this.phoneNumberList.setAdapter(new FragmentPhoneNumberAdapter(this,
                this.getActivity(), numbers));
        this.loadContactImage();
    }


    @Override
    public void onClick(View v) {
        // Keeps only the digits of the number before it is broadcast.
        this.phoneNumber = this.phoneNumber.replaceAll("\\D", "");
        switch(v.getId()) {
            case R.id.call_button:
                this.sendDialerIntent("startcall", this.phoneNumber);
                Log.d("Call", this.phoneNumber);
                break;
            case R.id.sms_button:
                this.sendDialerIntent("startsms", this.phoneNumber);
                Log.d("Call", this.phoneNumber);
                break;
            case R.id.ims_button:
                this.sendDialerIntent("startims", this.phoneNumber);
                Log.d("Call", this.phoneNumber);
                break;
            default:
                break;
        }

        // Unlike the activity, the pane stays open; after any click the options panel is hidden.
        this.optionsLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppForegroundTracker.markForeground();
    }

    @Override
    public final void onDestroyView() {
        // Removes the receiver that onCreateView registers, so each view creation is matched by
        // one unregistration.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.dialpadReceiver);
        super.onDestroyView();
    }
}
