/*
 * Exercises the messaging screens as user 5550000 registered with a StubSwitch; Alice (A) is in
 * the contacts and B is not. Messages and presence are seeded directly through ContactManager.
 * Screens are opened from the intents the app starts and kept newest first in opened, and results
 * between screens are passed by hand with receiveResult. Checks read list rows built through the
 * adapters, the SIP traffic the switch received, and the state stored in ContactManager.
 */
package com.elvalio.itelmobiledialer.ims;

import static android.R.drawable.*;
import static android.app.Activity.RESULT_OK;
import static com.elvalio.itelmobiledialer.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.*;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;
import com.elvalio.stubs.*;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Messaging from the launcher's start, as 5550000 on the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	static final String A = "5551001", B = "5551002";
	final StubSwitch sw = new StubSwitch();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of the screens opened here, newest first; tearDown destroys them all.
	 */
	final List<ActivityController<?>> opened = new ArrayList<>();
	ContactManager cm;
	ITelMobileDialerGUI gui;

	@Before
	public void setUp() throws Exception {
		reset();
		sw.start();
		ContactsProviderStub.register();
		ContactsProviderStub.addContact("Alice", false, A);
		app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "5550000").putString("switch_host", "127.0.0.1")
				.putInt("switch_port", sw.getPort()).commit();
		gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
		waitFor(() -> SIPProvider.registered);
		// Fetched after reset and the launcher's setup, so it is the instance bound to this test's
		// application.
		cm = ContactManager.getInstance(app);
	}

	@After
	public void tearDown() {
		opened.forEach(ActivityController::destroy);
		reset();
		sw.close();
	}

	/**
	 * With in true, the message is stored as coming from the number; with false, it is stored as
	 * sent by the user and shown as "Me".
	 */
	void msg(String number, String text, boolean in) {
		cm.addMessage(number, null, text, in);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static View v(Activity a) {
		return a.getWindow().getDecorView();
	}

	<T extends Activity> T open(Class<T> c, Intent i) {
		// Each controller is inserted at index 0, so opened.get(0) is always the screen opened
		// last.
		opened.add(0, Robolectric.buildActivity(c, i).setup());
		return c.cast(opened.get(0).get());
	}

	Intent next() {
		// Does not wait, and returns null if no activity start is queued yet.
		return shadowOf(app).getNextStartedActivity();
	}

	SendMessageActivity ims(String number) {
		// The "startims" extra on this broadcast makes the app start a conversation with the
		// number, and idling lets the receiver run first.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", number));
		idle();
		return open(SendMessageActivity.class, next());
	}

	static String t(View v, int... ids) {
		String s = "";
		for (int id : ids)
			s += " " + ((TextView) v.findViewById(id)).getText();
		// The texts are joined with single spaces, and trim drops the leading one.
		return s.trim();
	}

	static View row(ListView l, int i) {
		// Returns a fresh row from the adapter, not the one on screen, so it reflects the
		// adapter's data at the time of the call.
		return l.getAdapter().getView(i, null, l);
	}

	static void send(SendMessageActivity a, String text) {
		a.messageInput.setText(text);
		click(a, R.id.button_send);
		idle();
	}

	static void dialog(String text) {
		// The dialog's custom view is used as an EditText, and the positive button applies its
		// text.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void later() {
		// Advances the main looper clock by 100 ms, for work the screens post with a delay.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Header, presence via the switch, own/incoming messages, delete; unknown number, back: sends to its own. */
	@Test
	public void conversation() throws Exception {
		msg(A, "hi", true);
		msg(A, "yo", false);
		msg(B, "other", true);
		var a = ims(A);
		assertEquals("Alice 5551001", t(v(a), R.id.name, R.id.number));
		publish(sw, A, "away;lunch");
		// The PUBLISH body "away;lunch" sets Alice's presence icon to away, and B's message is not
		// listed in her conversation.
		waitFor(() -> shadowOf(a.presenceIcon.getDrawable()).getCreatedFromResId() == presence_away && a.messageList.getCount() == 2);
		assertEquals("Alice hi Me yo", t(row(a.messageList, 0), R.id.message_sender, R.id.message_body) + " "
				+ t(row(a.messageList, 1), R.id.message_sender, R.id.message_body));
		// A long click on the first row opens the options popup, and deleting leaves one message.
		row(a.messageList, 0).performLongClick();
		a.optionsPopup.deleteButton.performClick();
		waitFor(() -> a.messageList.getCount() == 1);
		opened.get(0).pause();
		// A number with no contact shows the number itself, with "Unknown" as the name.
		assertEquals("5559999 Unknown", t(v(ims("5559999")), R.id.name, R.id.number));
		opened.get(0).pause();
		opened.get(1).resume();
		// The second screen is paused, the first resumed and then the second destroyed, so sending
		// from the first checks that it still addresses A.
		opened.remove(0).stop().destroy();
		send(a, "back");
		waitFor(() -> sw.received.contains("MESSAGE sip:" + A + "@127.0.0.1 SIP/2.0"));
	}

	/** Sends only registered and non-empty: listed, scrolled, at the switch; incoming. */
	@Test
	public void send() throws Exception {
		for (int i = 0; i < 3; i++)
			msg(A, "m" + i, true);
		var a = ims(A);
		waitFor(() -> a.messageList.getCount() == 3);
		// While unregistered, sending only shows a toast.
		SIPProvider.registered = false;
		send(a, "hello");
		assertEquals("Not registered", ShadowToast.getTextOfLatestToast());
		SIPProvider.registered = true;
		// Empty text sends nothing, so the next send is the one counted.
		send(a, "");
		send(a, "hello");
		waitFor(() -> a.messageList.getCount() == 4 && sw.received.contains("hello"));
		// The list is scrolled to the new message, which is the fourth row, at index 3.
		assertEquals(3, a.messageList.getSelectedItemPosition());
		sw.sendMessage("5550000", A, "back");
		sw.sendMessage("5550000", B, "psst");
		// A's reply lands in the open list and is marked read, while B's message stays unread.
		waitFor(() -> a.messageList.getCount() == 5 && cm.getUnreadMessageCount(B) == 1 && cm.getUnreadMessageCount(A) == 0);
	}

	/** 120 messages: the newest 50, 50 older at the top, the place kept. */
	@Test
	public void olderMessages() throws Exception {
		for (int i = 0; i < 120; i++)
			msg(A, "m" + i, true);
		var a = ims(A);
		// Only the newest 50 of the 120 messages load at first, and 100 ms later there are still
		// 50.
		waitFor(() -> a.messageList.getCount() == 50);
		later();
		assertEquals(50, a.messageList.getCount());
		// Selecting the top row loads 50 older messages above it; the old top row moves to index
		// 50, so the place is kept.
		a.messageList.setSelection(0);
		later();
		waitFor(() -> a.messageList.getCount() == 100);
		assertEquals(50, a.messageList.getSelectedItemPosition());
	}

	/** Pad toggles, inserts codes, rows show images; back: pad, options, screen. */
	@Test
	public void emoticons() throws Exception {
		msg(A, "hi :)", true);
		var a = ims(A);
		click(a, R.id.button_emoticon);
		assertTrue(a.emoPad.isShown());
		click(a, R.id.button_emoticon);
		assertFalse(a.emoPad.isShown());
		click(a, R.id.button_emoticon);
		a.messageInput.setText("ok");
		// Pad item 1 is ":(", and it is appended at the end of the input.
		a.emoPad.performItemClick(null, 1, 1);
		assertEquals("ok:(", a.messageInput.getText().toString());
		waitFor(() -> a.messageList.getCount() == 1);
		Spanned body = (Spanned) ((TextView) row(a.messageList, 0).findViewById(R.id.message_body)).getText();
		// "hi :)" gets one ImageSpan over its code in the message row.
		assertEquals(1, body.getSpans(0, 5, ImageSpan.class).length);
		a.menuButton.performClick();
		// Back closes the pad first, then the options, and only then the screen.
		a.onBackPressed();
		assertTrue(!a.emoPad.isShown() && a.optionsLayout.isShown());
		a.onBackPressed();
		assertTrue(!a.optionsLayout.isShown() && !a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/** Add people: new group waits for its id; message, members (header follows), name, from Chats, leave. */
	@Test
	public void group() throws Exception {
		// B is busy with a note and has one unread message, while A is available.
		cm.setPresence(B, 2, "at work");
		msg(B, "ping", true);
		cm.setPresence(A, 1, "");
		var a = ims(A);
		click(a, R.id.textViewAddPeople);
		Intent pick = next();
		var p = open(IMSPeopleSelectionActivity.class, pick);
		ListView l = p.findViewById(R.id.people_list);
		View bob = row(l, 0);
		// B has no contact, so the number serves as the name; the 1 is the unread count.
		assertEquals("5551002 at work 1", t(bob, R.id.name, R.id.status, R.id.notification));
		assertEquals(presence_busy, shadowOf(bob.findViewById(R.id.state).getBackground()).getCreatedFromResId());
		bob.performClick();
		// Reusing the clicked view for another row must not change the selection, which stays B
		// alone.
		p.adapter.getView(1, bob, l);
		assertEquals(List.of(B), p.adapter.getSelectedNumbers());
		((EditText) p.findViewById(R.id.group_name)).setText("Team");
		click(p, R.id.done);
		// The picker's result is handed back by hand; the one-to-one screen finishes and a group
		// screen is started.
		shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertTrue(a.isFinishing());
		var g = open(SendMessageActivity.class, next());
		// The input stays disabled until the group has its id, which arrives after a delay.
		assertFalse(g.messageInput.isEnabled());
		later();
		waitFor(() -> g.messageInput.isEnabled());
		String id = SendMessageActivity.groupId;
		// The members are the user, the picked B, and A from the first conversation.
		assertEquals("Team 5550000;5551002;5551001", g.nameView.getText() + " " + String.join(";", cm.getGroupMembers(id)));
		send(g, "all");
		waitFor(() -> g.messageList.getCount() == 1 && sw.received.contains("all"));
		// member adds 5551003; the header then lists the members other than the user, using
		// Alice's contact name.
		member(g, R.id.textViewAddPeople, id, true);
		assertEquals("5551002, Alice, 5551003", t(v(g), R.id.number));
		member(g, R.id.textViewRemovePeople, id, false);
		click(g, R.id.textViewChangeGroupName);
		dialog("Crew");
		assertEquals("Crew", g.nameView.getText().toString());
		waitFor(() -> "Crew".equals(cm.getGroupName(id)));
		// Opened from Chats with the group id. Clicking the conversation starts an intent whose
		// selectednumbers are the members other than the user, B before A.
		history(open(SmartDialerGUIActivity.class, new Intent().putExtra("people", id))).getListView().performItemClick(null, 0, 0);
		assertEquals(List.of(B, A), List.of(next().getStringArrayExtra("selectednumbers")));
		click(g, R.id.textViewLeaveChat);
		assertTrue(g.isFinishing());
		// Leaving closes the screen and sets the group's access flag to 0.
		waitFor(() -> cm.getGroupAccessFlag(id) == 0);
	}

	/**
	 * Clicks an add or remove option, answers the pick with 5551003, and waits until membership
	 * matches add.
	 */
	void member(SendMessageActivity g, int option, String id, boolean add) throws Exception {
		click(g, option);
		shadowOf(g).receiveResult(next(), RESULT_OK, new Intent().putExtra("selectednumbers", new ArrayList<>(List.of("5551003"))));
		waitFor(() -> Arrays.asList(cm.getGroupMembers(id)).contains("5551003") == add);
	}

	/** New message (after a group screen, the tab turned): compose to a picked contact, a choice or one number; the pick screen closes. */
	@Test
	public void compose() throws Exception {
		// Carol's number contains dashes; Dave has two numbers, so picking him brings up a choice.
		long one = ContactsProviderStub.addContact("Carol", false, "555-1004");
		long two = ContactsProviderStub.addContact("Dave", false, "5551005", "+1 555 1006");
		// isGroup is static in SendMessageActivity, so composing must still reach a single number
		// when it starts true.
		SendMessageActivity.isGroup = true; // as a group screen leaves it
		open(IMSFragmentActivity.class, new Intent());
		// The messages activity is recreated before New message is clicked.
		click((Activity) opened.get(0).recreate().get(), R.id.new_message);
		var a = open(SendMessageActivity.class, next());
		a.messageInput.setText("hey");
		later();
		shadowOf(a).receiveResult(next(), RESULT_OK, picked(two));
		Intent c = next();
		var q = open(ConfirmDialogue.class, c);
		// Item 1 is Dave's second number, and the compose screen stays open until that choice
		// comes back.
		q.getListView().performItemClick(null, 1, 1);
		assertFalse(a.isFinishing());
		shadowOf(a).receiveResult(c, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
		// Non-digits are removed from the chosen number, and the typed text is passed along as
		// compose.
		assertEquals("15551006 hey", nc(next()));
		assertTrue(a.isFinishing());
		a.onActivityResult(100, RESULT_OK, picked(one));
		// A contact with one number goes straight through, with its dashes removed.
		assertEquals("5551004 hey", nc(next()));
	}

	static Intent picked(long id) {
		// The pick result is the contact's URI with its id appended.
		return new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
	}

	static String nc(Intent c) {
		return c.getStringExtra("number") + " " + c.getStringExtra("compose");
	}

	/** Message options: copy, forward, delete (history reloads); turned, the same. */
	@Test
	public void options() throws Exception {
		msg(A, "keep", true);
		msg(A, "drop", false);
		var s = open(SmartDialerGUIActivity.class, new Intent(app, SmartDialerGUIActivity.class).putExtra("people", A));
		// Each popup call long-clicks row 1 afresh, which is the user's own message "drop".
		popup(s).copyButton.performClick();
		assertEquals("drop", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
		popup(s).forwardButton.performClick();
		assertEquals("drop", next().getStringExtra(Intent.EXTRA_TEXT));
		popup(s).deleteButton.performClick();
		idle();
		// Deleting reloads the history, leaving one message, and the count still holds after
		// recreation.
		assertEquals(1, history(s).getListView().getCount());
		s = (SmartDialerGUIActivity) opened.get(0).recreate().get();
		assertEquals(1, history(s).getListView().getCount());
	}

	static ImsChatHistoryFragment history(SmartDialerGUIActivity s) {
		// The history fragment sits directly in the activity's content view.
		return (ImsChatHistoryFragment) s.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	ImsOptionsPopup popup(SmartDialerGUIActivity s) {
		ListView l = history(s).getListView();
		// Calls the fragment's long-click handler itself, then returns the popup shown last.
		history(s).onItemLongClick(l, l.getChildAt(1), 1, l.getItemIdAtPosition(1));
		return (ImsOptionsPopup) shadowOf(app).getLatestPopupWindow();
	}

	IMSFragmentActivity tab(int page) {
		// Pages 0, 1 and 2 are the left, middle and right tabs; afterwards only the chosen tab's
		// text colour is -1.
		gui.getTabHost().setCurrentTabByTag("messages");
		idle();
		var m = (IMSFragmentActivity) gui.getLocalActivityManager().getActivity("messages");
		TextView[] tabs = { m.leftTab, m.middleTab, m.rightTab };
		tabs[page].performClick();
		idle();
		for (TextView t : tabs)
			assertEquals(t == tabs[page], t.getCurrentTextColor() == -1);
		return m;
	}

	/** Tabs follow the pager; conversation -> history, person -> chat. */
	@Test
	public void tabs() throws Exception {
		msg(A, "hi", true);
		cm.setPresence(A, 1, "");
		// The people page opens a chat by "number", and the conversation page opens the history by
		// "people".
		tab(1).secondPageFragment.getListView().performItemClick(null, 0, 0);
		assertEquals(A, next().getStringExtra("number"));
		tab(0).firstPageFragment.getListView().performItemClick(null, 0, 0);
		assertEquals(A, next().getStringExtra("people"));
	}

	/** Status and note (500 chars max): saved, shown, published. */
	@Test
	public void status() throws Exception {
		var m = tab(2);
		// Offline is stored as "closed" and shows the offline icon.
		click(m, R.id.ims_status_offline_chek);
		assertEquals(presence_offline, shadowOf(((TextView) m.findViewById(R.id.ims_status_current_state)).getCompoundDrawables()[2]).getCreatedFromResId());
		click(m, R.id.ims_status_layout);
		String note = "x".repeat(500);
		// A 501-character note is cut to 500 characters.
		dialog(note + "y");
		assertEquals(note, t(v(m), R.id.ims_status_textview));
		// The switch receives both the state alone and the state with the note, joined by ";".
		waitFor(() -> sw.received.containsAll(List.of("closed;", "closed;" + note)));
		var p = app.getSharedPreferences("MobileDialer", 0);
		assertEquals("closed " + note, p.getString("presence_status", "") + " " + p.getString("presence_note", ""));
	}
}
