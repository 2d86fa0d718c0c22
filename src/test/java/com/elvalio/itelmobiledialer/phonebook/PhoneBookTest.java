/*
 * Exercises the phone book inside the dialer GUI against two contacts in the Photos provider and,
 * where registration matters, a StubSwitch on a local port. launch() comes first: it binds the
 * switch and points the MobileDialer preferences at it before the GUI is built, and answer() later
 * lets the switch run, so registration happens mid-test. Helpers fetch the phonebook activity
 * through the nested LocalActivityManagers on every call, since registration replaces it. They
 * find pager pages by their generated fragment tags and read started activities from the
 * application shadow, so each next() consumes one intent.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static android.R.drawable.*;
import static android.view.View.GONE;
import static com.elvalio.itelmobiledialer.TestUtil.*;
import static com.elvalio.stubs.ContactsProviderStub.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.elvalio.itelmobiledialer.dialer.*;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;
import com.elvalio.stubs.StubSwitch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
    StubSwitch sw;
    ITelMobileDialerGUI gui;

    // Alice (id 1) has a 3x3 photo
    public static class Photos extends com.elvalio.stubs.ContactsProviderStub {
        /**
         * Only the photo uri of contact 1 gets a row, one 3x3 PNG blob in the projection's single
         * column; every other uri, including other contacts' photos, goes to ContactsProviderStub,
         * whose photo answer is empty.
         */
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            if (!(u + "").endsWith("/1/photo"))
                return super.query(u, p, s, a, o);
            var b = new java.io.ByteArrayOutputStream();
            Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, b);
            return new android.database.MatrixCursor(p) {{ addRow(new Object[]{b.toByteArray()}); }};
        }
    }

    @Before
    public void setUp() {
        reset();
        // Registering runs onCreate, which makes a fresh in-memory database, so Alice gets id 1
        // and Bob id 2, as Photos and the _id values below expect.
        Robolectric.setupContentProvider(Photos.class, "com.android.contacts");
        // Alice's formatted number is kept with digits 15551001, which is how chat("15551001") and
        // the later intents find her.
        addContact("Alice", true, "+1 (555) 1001");
        addContact("Bob", false, "5551002", "5551003");
    }

    @After
    public void tearDown() {
        reset();
        if (sw != null)
            sw.close();
    }

    // the switch answers registration only once im or answer()
    void launch(boolean im) throws Exception {
        (sw = new StubSwitch()).bind();
        getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("switch_host", "127.0.0.1").putInt("switch_port", sw.getPort()).commit();
        gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        if (im)
            answer();
    }

    void answer() throws Exception {
        var p = pb();
        new Thread(sw).start();
        // Compares identity: registration counts as done once pb() yields a different phonebook
        // activity than before the switch thread started.
        waitFor(() -> pb() != p);
    }

    PhoneBookContainerActivity pb() {
        return (PhoneBookContainerActivity) ((ActivityGroup) gui.getLocalActivityManager().getActivity("contacts")).getLocalActivityManager().getActivity("phonebook");
    }

    Object frag(Object tag) {
        var m = pb().getSupportFragmentManager();
        // null gives the fragment in fragment_container and a String a fragment tag; anything else
        // is a pager page, so frag(1) looks up android:switcher:<viewPager id>:1, the tag
        // FragmentPagerAdapter gives page 1.
        return tag == null ? m.findFragmentById(R.id.fragment_container) : m.findFragmentByTag(tag instanceof String ? (String) tag : "android:switcher:" + R.id.viewPager + ":" + tag);
    }

    ShowDetailsFragment open(int row) {
        ((ListFragment) frag(0)).getListView().performItemClick(null, row, 0);
        idle();
        return (ShowDetailsFragment) frag("showDetailsFragment");
    }

    // tab 4: swipe
    void tab(int page, int tab, String names) {
        PhoneBookFragment b = (PhoneBookFragment) frag(null);
        TextView[] t = {b.allTab, b.subscribedTab, b.favouritesTab};
        ViewPager p = b.rootView.findViewById(R.id.viewPager);
        // A tab of 0 to 2 clicks All, Subscribed or Favourites; 3 and 4 swipe the pager to page
        // instead, and tab % 3 names the tab that must be highlighted, so 4 checks Subscribed.
        if (tab < 3)
            t[tab].performClick();
        else
            p.setCurrentItem(page);
        assertEquals(page, p.getCurrentItem());
        // Subscribed must be visible (0) exactly when the pager has more than two pages.
        assertEquals(p.getAdapter().getCount() > 2, t[1].getVisibility() == 0);
        for (int i = 0; i < 3; i++)
            assertEquals(i == tab % 3 ? -1 : 0xFF000000, t[i].getCurrentTextColor());
        ListAdapter a = ((ListFragment) frag(page)).getListAdapter();
        String s = "";
        // names is the rows' texts run together, so AliceBob means Alice then Bob, and an empty
        // string means an empty list.
        for (int i = 0; i < a.getCount(); i++)
            s += ((TextView) a.getView(i, null, null)).getText();
        assertEquals(names, s);
    }

    Intent next() {
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    void tap(ListView l) {
        l.getAdapter().getView(0, null, l).performClick();
    }

    void check(View v, String name, String number, int star) {
        assertEquals(name, ((TextView) v.findViewById(R.id.display_name)).getText() + "");
        Adapter a = ((ListView) v.findViewById(R.id.phoneno)).getAdapter();
        // Only the last number is compared, so for Bob it is 5551003, his second.
        assertEquals(number, a.getItem(a.getCount() - 1));
        assertEquals(star, shadowOf(v.findViewById(R.id.fav).getBackground()).getCreatedFromResId());
    }

    ShowDetailsActivity alice() {
        // Tapping the contact bar of a chat with Alice's digits starts ShowDetailsActivity, and
        // that started intent builds the returned activity.
        chat("15551001");
        return Robolectric.buildActivity(ShowDetailsActivity.class, next()).setup().get();
    }

    Bitmap image(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.contact_image)).getDrawable()).getBitmap();
    }

    String chat(String number) {
        Activity m = Robolectric.buildActivity(SendMessageActivity.class, new Intent().putExtra("number", number)).setup().get();
        m.findViewById(R.id.contact_info_bar).performClick();
        return ((TextView) m.findViewById(R.id.name)).getText() + "";
    }

    void opened(Class<?> c) {
        Intent i = next();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Numbers are handed on as Alice's digits, not her formatted number.
        assertEquals("15551001", i.getStringExtra("number"));
    }

    // Tabs switch by tap and pager, the selected one highlighted, each with its list, whatever
    // page set came before; registration after the start brings Subscribed (and the
    // active icon of an open chat), presence fills it.
    @Test
    public void tabs() throws Exception {
        launch(false);
        tab(1, 2, "Alice");
        // The flag is set by hand and cleared again before answer(), so the Subscribed page seen
        // later comes from registration, not from this flag.
        SIPProvider.getInstance().IM = true;
        open(0);
        pb().onBackPressed();
        idle();
        tab(1, 4, "");
        SIPProvider.getInstance().IM = false;
        // Built before registration, so the active icon checked below must change in a chat that
        // is already open.
        Activity m = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        answer();
        tab(1, 4, "");
        assertEquals(R.drawable.active, shadowOf(((ImageView) m.findViewById(R.id.active_icon)).getDrawable()).getCreatedFromResId());
        // Presence for Bob's first number puts him on Subscribed; the wait covers the switch
        // thread delivering it.
        publish(sw, "5551002", "busy;");
        waitFor(() -> ((ListFragment) frag(1)).getListAdapter().getCount() == 1);
        // With Subscribed shown, Favourites moves to page 2.
        tab(2, 2, "Alice");
        tab(1, 4, "Bob");
        tab(0, 0, "AliceBob");
    }

    // A tapped contact's details; back: panel, details, app; dismissToRoot.
    @Test
    public void detailsFragment() throws Exception {
        launch(false);
        ShowDetailsFragment d = open(1);
        check(d.getView(), "Bob", "5551003", btn_star_big_off);
        tap(d.phoneNumberList);
        // The first back closes only the options panel opened by tap(); the second leaves the
        // details for PhoneBookFragment, and back at the root finishes the whole GUI.
        pb().onBackPressed();
        assertEquals(GONE, d.optionsLayout.getVisibility());
        pb().onBackPressed();
        idle();
        assertTrue(frag(null) instanceof PhoneBookFragment);
        open(0);
        pb().dismissToRoot();
        idle();
        assertNull(frag("showDetailsFragment"));
        pb().onBackPressed();
        assertTrue(gui.isFinishing());
    }

    // Switched in place (two panes): the new contact's photo or none; turned, the new contact stays.
    @Test
    public void detailsUpdated() {
        // Built on its own, without launch() or a switch, so no registration takes part.
        var c = Robolectric.buildActivity(PhoneBookContainerActivity.class).setup();
        android.os.Bundle b = new android.os.Bundle();
        b.putLong("_id", 1);
        c.get().showContactDetails(b);
        idle();
        ImageView img = c.get().findViewById(R.id.contact_image);
        // Width 3 is the Photos bitmap of contact 1.
        assertEquals(3, img.getDrawable().getIntrinsicWidth());
        (b = new android.os.Bundle()).putLong("_id", 2);
        // The bundle carries only _id and name, so the number 5551003 and the off star checked
        // after recreate come from contact 2 in the provider, and the placeholder from its empty
        // photo answer.
        b.putString("name", "Bob");
        ((ShowDetailsFragment) c.get().getSupportFragmentManager().findFragmentByTag("showDetailsFragment")).updateDetails(b);
        assertEquals(R.drawable.pic_phonebook_no_image, shadowOf(img.getDrawable()).getCreatedFromResId());
        check(c.recreate().get().getWindow().getDecorView(), "Bob", "5551003", btn_star_big_off);
    }

    // Contact bar: an unknown number is its name, opens nothing; a known one: details, drag, back.
    @Test
    public void detailsActivity() throws Exception {
        launch(false);
        // A number with no contact comes back as the name and starts no activity.
        assertEquals("5559999", chat("5559999"));
        assertNull(next());
        ShowDetailsActivity a = alice();
        check(a.getWindow().getDecorView(), "Alice", "+1 (555) 1001", btn_star_big_on);
        // Pixel (9,9) lies outside a 3x3 bitmap, so the activity shows a larger image than the raw
        // photo.
        assertEquals(0xFFBEBEBE, image(a).getPixel(9, 9));
        int h = image(a).getHeight();
        // MotionEvent.obtain(downTime, eventTime, action, x, y, metaState): action 0 is down at y
        // 50; action 2 moves in 20-pixel steps to 880, each step growing the image; action 1 is up
        // at 900 and must restore the first height.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 50, 50, 0));
        for (int y = 80; y < 900; y += 20) {
            a.dispatchTouchEvent(MotionEvent.obtain(0, y, 2, 50, y, 0));
            assertTrue(image(a).getHeight() > h);
        }
        // After the full drag the image is square.
        assertEquals(image(a).getWidth(), image(a).getHeight());
        a.dispatchTouchEvent(MotionEvent.obtain(0, 900, 1, 50, 900, 0));
        assertEquals(h, image(a).getHeight());
        tap(a.phoneNumberList);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // Star toggles starred and icon in both views; Favourites (page 1 without IM) follows.
    @Test
    public void star() throws Exception {
        launch(false);
        ShowDetailsFragment d = open(1);
        d.getView().findViewById(R.id.fav).performClick();
        check(d.getView(), "Bob", "5551003", btn_star_big_on);
        pb().onBackPressed();
        idle();
        // Without IM, Favourites is page 1, and Bob, starred in the fragment, now joins Alice
        // there.
        tab(1, 2, "AliceBob");
        ShowDetailsActivity a = alice();
        a.findViewById(R.id.fav).performClick();
        check(a.getWindow().getDecorView(), "Alice", "+1 (555) 1001", btn_star_big_off);
    }

    // Call/SMS/IM hand the digits to the dialer, which acts; panels close on its broadcast.
    @Test
    public void panel() throws Exception {
        launch(true);
        ShowDetailsFragment d = open(0);
        ShowDetailsActivity a = alice();
        tap(a.phoneNumberList);
        tap(d.phoneNumberList);
        // Both panels are open; the IM button on the fragment must close the activity's panel as
        // well and start SendMessageActivity with Alice's digits.
        d.imsButton.performClick();
        idle();
        assertEquals(GONE, a.optionsLayout.getVisibility());
        opened(SendMessageActivity.class);
        tap(d.phoneNumberList);
        tap(a.phoneNumberList);
        a.findViewById(R.id.sms_button).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(GONE, d.optionsLayout.getVisibility());
        assertEquals("smsto:15551001", next().getDataString());
        // The call goes from an activity already finishing after SMS, and it must still reach the
        // switch as an INVITE for 15551001.
        a.findViewById(R.id.call_button).performClick();
        idle();
        opened(CallFrameGUIActivity.class);
        waitFor(() -> sw.received.toString().contains("INVITE sip:15551001@"));
    }
}
