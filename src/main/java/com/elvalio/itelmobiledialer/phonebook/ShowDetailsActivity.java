/*
 * Shows one contact as a standalone screen with the name, phone numbers, a favourite star and a
 * header picture that a downward drag reveals more of. onCreate reads the name, id and lookup key
 * from the intent extras, loads the numbers and the photo through ContactDataHelper, scales the
 * photo to the screen width and crops it to the header height. The call, SMS and IMS buttons in
 * the hidden options panel send the digits of phoneNumber to the dialer as a local broadcast and
 * then close the screen. phoneNumber starts empty and is only reduced to digits here, so a number
 * must be stored in it before a button is pressed. Touches go through a GestureDetector: scrolling
 * shrinks the crop, and lifting the finger restores the first crop.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.AppForegroundTracker;
import com.elvalio.itelmobiledialer.util.ContactDataHelper;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ShowDetailsActivity extends Activity implements
        View.OnClickListener, GestureDetector.OnGestureListener {
    private Handler handler;
    private ImageButton favButton = null;
    private String contactName = null;
    private String lookupKey = null;
    /**
     * Holds -1 when the "_id" extra is missing; it is passed to ContactDataHelper as a decimal
     * string.
     */
    Long contactId = null;
    String phoneNumber = "";
    LinearLayout optionsLayout = null;
    private LinearLayout detailsLayout = null;
    private float screenWidth;
    private float screenHeight;
    private ImageButton callButton = null;
    private ImageButton smsButton = null;
    private ImageButton imsButton = null;
    /**
     * Height of the photo once it is scaled to screenWidth; the crop offsets are derived from it.
     */
    private float scaledHeight;
    /**
     * Number of rows cut from both the top and the bottom of the scaled photo; onScroll lowers it
     * and onTouchEvent resets it.
     */
    private int scrollOffset;
    private GestureDetector gestureDetector;
    private ImageView contactImage;
    /**
     * The full scaled photo, kept so every new crop is cut from the whole image.
     */
    private Bitmap contactBitmap = null;
    /**
     * The first crop, shown again when a drag ends.
     */
    private Bitmap croppedBitmap = null;
    /**
     * True from the first onScroll until the finger lifts.
     */
    private boolean isScrolling = false;
    ListView phoneNumberList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_show_details);
        handler = new Handler(getMainLooper());

        contactName = getIntent().getStringExtra("name");
        contactId = getIntent().getLongExtra("_id", -1);
        lookupKey = getIntent().getStringExtra("lookup");


        optionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);

        callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
        callButton.setOnClickListener(this);

        smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
        smsButton.setOnClickListener(this);

        imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
        imsButton.setOnClickListener(this);

        optionsLayout.setVisibility(View.GONE);

        detailsLayout = (LinearLayout) findViewById(R.id.show_details);

        // The receiver stays registered for the activity's whole life and is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new
                IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        favButton = (ImageButton) findViewById(R.id.fav);
        favButton.setOnClickListener(new FavouriteClickListener(this));
        refreshFavouriteState();

        // The numbers are looked up by the id as a string, which is "-1" when the extra was
        // missing.
        ArrayList phoneNumberData = ContactDataHelper.getPhoneNumbers(this, "" + contactId);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Display.getSize exists from API 13; older versions fall back to the deprecated width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();  // deprecated
            screenHeight = display.getHeight();  // deprecated
        }

        gestureDetector = new GestureDetector(this, this);

        contactImage = (ImageView) findViewById(R.id.contact_image);
        // 160 dp is the header height, and the crop below uses the same value.
        contactImage.setMinimumHeight((int) convertDpToPx(2 * 80, this));

        Uri imageUri = ContactDataHelper.getPhotoUri(this, contactId);
        if (imageUri == null) {
            contactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
        } else {
            BufferedInputStream stream = null;
            // If the photo cannot be opened the failure is only logged, and the stream stays null.
            try {
                stream = new BufferedInputStream(getContentResolver().openInputStream(imageUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            contactBitmap = BitmapFactory.decodeStream(stream);
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A photo that fails to decode falls back to the placeholder, so contactBitmap is
            // never null from here on.
            if (contactBitmap == null) {
                contactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
            }
        }

        // Images are scaled to the screen width, keeping the aspect ratio. Example: 360x360 on a
        // 720 px screen gives ratio 2 and scaledHeight 720; 1440x720 gives ratio 0.5 and 360.
        float widthScaleRatio = 1.0f;
        if (contactBitmap.getWidth() != screenWidth) {
            widthScaleRatio = screenWidth / contactBitmap.getWidth();
        }

        scaledHeight = widthScaleRatio * contactBitmap.getHeight();

        // The photo is scaled without filtering to exactly the screen width and the derived
        // height.
        contactBitmap = Bitmap.createScaledBitmap(contactBitmap, (int) screenWidth, (int) scaledHeight, false);

        // Crop the picture vertically around its centre to the visible header height
        scrollOffset = (int) ((scaledHeight - convertDpToPx(2 * 80, this)) / 2);
        // Example: scaledHeight 720 and a header of 160 dp at 320 dpi (320 px) give (720 - 320) /
        // 2 = 200; a photo shorter than the header gives a negative value, clamped to 0 so nothing
        // is cut.
        if (scrollOffset <= 0) {
            scrollOffset = 0;
        }

        // Cuts scrollOffset rows from each end, so 720 - 2 * 200 = 320 rows remain, the header
        // height.
        croppedBitmap = Bitmap.createBitmap(contactBitmap, 0, scrollOffset, contactBitmap.getWidth(), contactBitmap.getHeight() - (scrollOffset * 2));

        contactImage.setImageBitmap(croppedBitmap);

        TextView name = (TextView) findViewById(R.id.display_name);
        phoneNumberList = (ListView) findViewById(R.id.phoneno);

        name.setText(contactName);
        phoneNumberList.setAdapter(new PhoneNumberAdapter(this, this, phoneNumberData));

    }

    /**
     * Scales by densityDpi / 160, so 160 dp at 480 dpi is 480 px; results below 1 become 1, which
     * keeps the scroll step in onScroll above zero.
     */
    private static float convertDpToPx(float dp, Context context) {
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160F);
        if (px < 1) {
            return 1;
        } else {
            return px;
        }
    }

    /****
     * This method gets favorite information of the contact and updates the favorite button
     * which denote whether or not the contact is favorite.
     */
    final void refreshFavouriteState() {
        boolean isFavourite = false;
        try {
            isFavourite = ContactDataHelper.isFavourite(this, "" + contactId);
        } catch (Exception ex) {
            Log.e("ShowDetailsActivity", "Could not load favourite data. cause ("
                    + ex.getMessage() + ")");
        }

        if (isFavourite) {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        } else {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
        }

    }

    private BroadcastReceiver dialpadReceiver = new ActivityDialpadReceiver(this);

    /**
     * The broadcast stays inside the app; the key names the action and the value carries the
     * number.
     */
    private void sendDialerIntent(String key, String data) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

        intent.putExtra(key, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // An open options panel is closed first, and only a second back leaves the screen.
        if (optionsLayout.getVisibility() == View.VISIBLE) {
            optionsLayout.setVisibility(View.GONE);
            phoneNumberList.setClickable(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        // Keeps only the digits, so "+1 (555) 0100" becomes "15550100".
        phoneNumber = phoneNumber.replaceAll("\\D", "");
        switch (v.getId()) {
            case R.id.call_button:
                sendDialerIntent("startcall", phoneNumber);
                // The screen closes right after the request is sent, leaving the dialer to act on
                // it.
                finish();
                Log.d("Call", phoneNumber);
                break;

            case R.id.sms_button:
                sendDialerIntent("startsms", phoneNumber);
                finish();
                Log.d("Call", phoneNumber);
                break;

            case R.id.ims_button:
                sendDialerIntent("startims", phoneNumber);
                finish();
                Log.d("Call", phoneNumber);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving by the home key or a similar user action marks the app as in the background;
        // onResume marks it as in the foreground again.
        AppForegroundTracker.markBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppForegroundTracker.markForeground();
    }

    /******
     * Restores the cropped contact picture once the touch ends and hands the
     * event on to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("Debug", "on Up");
            if (isScrolling) {
                isScrolling = false;

                // Resets the offset to the first crop so the next drag starts from the same point
                // as the shown croppedBitmap.
                scrollOffset = (int) ((scaledHeight - convertDpToPx(2 * 80, this)) / 2);
                contactImage.setImageBitmap(croppedBitmap);
            }
        }
        // Every event, including the lift handled above, is passed on to the gesture detector.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown is what makes the GestureDetector go on to report scrolls and
        // flings.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        isScrolling = true;
        // Each scroll callback moves the crop by a fixed 5 dp, however far the finger moved.
        int scrollStep = (int) convertDpToPx(5, this);
        // Dragging downwards reveals more of the contact picture
        if (distanceY < 0) {
            // Example: offset 200 and step 15 allow 13 steps down to 5, after which nothing
            // changes, so the offset never goes negative; upward drags change nothing.
            if (scrollOffset >= scrollStep) {
                scrollOffset -= scrollStep;

                // A new bitmap is cut from the full photo on each step and is 2 * step rows taller
                // than the last.
                Bitmap bitmap = Bitmap.createBitmap(contactBitmap, 0, scrollOffset, contactBitmap.getWidth(), contactBitmap.getHeight() - (scrollOffset * 2));

                contactImage.setImageBitmap(bitmap);
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
}
