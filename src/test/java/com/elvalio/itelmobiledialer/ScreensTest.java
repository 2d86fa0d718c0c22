/*
 * Opens each screen the way the app itself does and checks the visible text of its real layout,
 * with the app registered at a local StubSwitch. Every test starts from state seeded in setUp and
 * builds the launcher. It then follows started-activity intents: open waits for the next intent,
 * asserts its target class and builds that activity from it. Views are checked by flattening their
 * visible TextView texts into one "|"-joined string, and list rows are found and clicked by their
 * text.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.widget.*;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.itelmobiledialer.dialer.*;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.ims.*;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForegroundTracker;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;
import com.elvalio.stubs.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Each screen opened the way the program opens it, showing its real layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Application app = RuntimeEnvironment.getApplication();
    StubSwitch sw = new StubSwitch();
    ITelMobileDialerGUI gui;

    /**
     * Order matters here. Singletons are cleared and the switch is started before the preferences
     * point the app at its port, and the launcher is built last so that it registers with that
     * switch.
     */
    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
        sw.start();
        ContactsProviderStub.register();
        ContactsProviderStub.addContact("Alice", true, "5551001");
        ContactsProviderStub.addContact("Bob", false, "5551002");
        ContactManager cm = ContactManager.getInstance(app);
        // Group g1 "Team" holds both contacts, and the two messages give the Chats list one
        // one-to-one conversation and one group conversation.
        cm.saveGroup("g1", "Team", "5551001;5551002", 1, 1);
        cm.addMessage("5551001", null, "hi", true);
        cm.addMessage("5551002", "g1", "yo", true);
        cm.setPresence("5551002", 1, "");
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "5550000").putString("switch_host", "127.0.0.1")
                .putInt("switch_port", sw.getPort()).commit();
        gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
    }

    @After
    public void tearDown() {
        TestUtil.reset();
        sw.close();
    }

    /**
     * Walks the view tree depth-first, appending each TextView's text plus "|". An invisible or
     * gone view drops itself and its whole subtree. For an Activity, the main looper is idled
     * first so that pending updates are applied.
     */
    static String text(Object o) {
        if (o instanceof Activity) {
            TestUtil.idle();
            o = ((Activity) o).getWindow().getDecorView();
        }
        View v = (View) o;
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += text(((ViewGroup) v).getChildAt(i));
        return v.getVisibility() == View.VISIBLE ? s : "";
    }

    static void has(Object v, String s) {
        // The flattened text is also the failure message, so a failing check shows what was on
        // screen.
        assertTrue(text(v), text(v).contains(s));
    }

    /** Finds the list row showing s and clicks (or long-clicks) it. */
    static boolean click(Object o, String s, boolean lng) {
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        // Only direct children of an AdapterView count as rows; every other view is searched
        // recursively, and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View row = ((ViewGroup) v).getChildAt(i);
            if (v instanceof AdapterView && text(row).contains(s)) {
                AdapterView<?> a = (AdapterView<?>) v;
                // Child views cover only the visible rows, so the adapter position is offset:
                // first visible 3 and child 1 give position 4.
                int p = a.getFirstVisiblePosition() + i;
                long id = a.getItemIdAtPosition(p);
                // A long click calls the listener directly and returns its result; a short click
                // returns whether performItemClick found a listener.
                return lng ? a.getOnItemLongClickListener().onItemLongClick(a, row, p, id) : a.performItemClick(row, p, id);
            }
            if (click(row, s, lng))
                return true;
        }
        return false;
    }

    <T extends Activity> T open(Class<T> c) throws Exception {
        // Activity starts can come from other threads, so this polls for up to five seconds
        // instead of peeking once.
        TestUtil.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    Activity tab(String tag) {
        gui.getTabHost().setCurrentTabByTag(tag);
        TestUtil.idle();
        Activity a = gui.getLocalActivityManager().getActivity(tag);
        // A tab hosted by an ActivityGroup holds nested activities, and the one currently shown is
        // returned instead of the group.
        return a instanceof ActivityGroup ? ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() : a;
    }

    /** The launcher registers with the switch and shows both tabs: phone book (with details) and messages (with status). */
    @Test
    public void launcherTabs() throws Exception {
        TestUtil.waitFor(() -> SIPProvider.registered);
        has(gui, "Contacts|Messages|");
        Activity book = tab("contacts");
        has(book, "Phone book|All|Subscribed numbers|Favourites|Alice|Bob|");
        assertTrue(click(book, "Bob", false));
        has(book, "Bob|5551002");
        IMSFragmentActivity ims = (IMSFragmentActivity) tab("messages");
        has(ims, "Chats|People|Status|");
        has(ims, "Team|yo|");
        has(ims, "Alice|hi|");
        // The right tab of the messages screen is its status page, which lists the four states.
        ims.findViewById(R.id.rightTab).performClick();
        has(ims, "Available|Busy|Away|Offline");
    }

    /** Outgoing call from the dialer; incoming call as ConfirmDialogue in the background, as call screen in front. */
    @Test
    public void callScreens() throws Exception {
        TestUtil.waitFor(() -> SIPProvider.registered);
        // The "startcall" extra on this local broadcast starts an outgoing call to that number.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", "5551002"));
        CallFrameGUIActivity out = open(CallFrameGUIActivity.class);
        has(out, "Bob|5551002|Calling|");
        out.findViewById(R.id.endcall_button).performClick();
        TestUtil.waitFor(out::isFinishing);
        // With the app marked as in the background, an incoming call shows as a ConfirmDialogue
        // instead of the call screen.
        AppForegroundTracker.markBackground();
        sw.callUser("5550000", "5551001");
        ConfirmDialogue d = open(ConfirmDialogue.class);
        has(d, "Incoming call 5551001|Accept|Decline|");
        // Item 1 is Decline, which the switch receives as a 486 Busy Here reply.
        d.getListView().performItemClick(null, 1, 1);
        TestUtil.waitFor(() -> sw.received.contains("SIP/2.0 486 Busy Here"));
        // Back in front, the next incoming call goes straight to CallFrameGUIActivity.
        AppForegroundTracker.markForeground();
        sw.callUser("5550000", "5551002");
        has(open(CallFrameGUIActivity.class), "Incoming call");
    }

    /** Chat history -> options popup -> people selection; reply -> conversation -> details; group conversation -> members dialog. */
    @Test
    public void messageScreens() throws Exception {
        Activity ims = tab("messages");
        assertTrue(click(ims, "Alice", false));
        SmartDialerGUIActivity chat = open(SmartDialerGUIActivity.class);
        has(chat, "Alice|hi|");
        // A long click on the message opens the options popup, and its Forward item starts people
        // selection.
        assertTrue(click(chat, "hi", true));
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        has(pop.getContentView(), "Copy|Delete|Forward|");
        pop.getContentView().findViewById(R.id.im_popup_me_forward_textview).performClick();
        has(open(IMSPeopleSelectionActivity.class), "Bob");
        // A short click on the same message opens the conversation, whose messages load later;
        // hence the wait.
        assertTrue(click(chat, "hi", false));
        SendMessageActivity one = open(SendMessageActivity.class);
        has(one, "Alice|5551001|");
        TestUtil.waitFor(() -> text(one).contains("Alice|hi|"));
        one.findViewById(R.id.contact_info_bar).performClick();
        has(open(ShowDetailsActivity.class), "Alice|5551001");
        assertTrue(click(ims, "Team", false));
        SmartDialerGUIActivity gchat = open(SmartDialerGUIActivity.class);
        assertTrue(click(gchat, "yo", false));
        SendMessageActivity group = open(SendMessageActivity.class);
        has(group, "Team|Alice, Bob|");
        // For a group, the info bar shows a member dialog fragment tagged "dialog" instead of
        // starting details.
        group.findViewById(R.id.contact_info_bar).performClick();
        TestUtil.idle();
        Dialog dialog = ((DialogFragment) group.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        has(dialog.getWindow().getDecorView(), "Team|5551001|5551002|");
    }
}
