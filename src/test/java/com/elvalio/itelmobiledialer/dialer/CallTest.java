/*
 * Drives the call screen CallFrameGUIActivity through outgoing and incoming calls against a
 * StubSwitch, with the launcher registered as 5550000 and Alice (5551001) in the contacts. Calls
 * are started by broadcast or by the switch. The started intent is turned into a call screen whose
 * controller is kept in ctl for later lifecycle steps, and the switch's hangup ends the call.
 * Checks cover status text, the SIP messages the switch received, audio routing, DTMF, volume bars
 * and the proximity sensor.
 */
package com.elvalio.itelmobiledialer.dialer;

import static android.media.AudioManager.STREAM_VOICE_CALL;
import static org.junit.Assert.*;
import static com.elvalio.itelmobiledialer.TestUtil.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.hardware.*;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.*;
import android.view.*;
import android.widget.*;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.media.*;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;
import com.elvalio.stubs.*;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final StubSwitch sw = new StubSwitch();
	/**
	 * The application's sensor manager: setUp adds the proximity sensor to it, and screenParts
	 * inspects its listeners.
	 */
	private final SensorManager sensors = app.getSystemService(SensorManager.class);
	private ActivityController<ITelMobileDialerGUI> launcher;
	/**
	 * The controller of the newest call screen, set by screen() and outgoingCall and used to
	 * pause, resume or destroy that screen.
	 */
	private ActivityController<CallFrameGUIActivity> ctl;
	private Activity gui;
	/**
	 * Alice's contacts id, used to open her details screen.
	 */
	private long id;

	@Before
	public void setUp() throws Exception {
		reset();
		sw.start();
		ContactsProviderStub.register();
		id = ContactsProviderStub.addContact("Alice", true, "5551001");
		app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "5550000")
				.putString("switch_host", "127.0.0.1").putInt("switch_port", sw.getPort()).commit();
		// The sensor is added before any call screen is built, so the screen finds a proximity
		// sensor to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		gui = (launcher = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup()).get();
		// Calls need a registered provider, so every test starts only after registration.
		waitFor(() -> SIPProvider.registered);
	}

	@After
	public void tearDown() {
		reset();
		sw.close();
	}

	private Intent started() {
		// Runs main-looper tasks one at a time, at most 99, until an activity start is queued. It
		// neither sleeps nor asserts, so it returns null if nothing started.
		for (int i = 0; i < 99 && shadowOf(app).peekNextStartedActivity() == null; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		return shadowOf(app).getNextStartedActivity();
	}

	private Intent next() throws Exception {
		// Unlike started(), this waits up to five seconds, for starts caused by switch traffic on
		// another thread.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	private CallFrameGUIActivity screen(Intent i) {
		return (ctl = Robolectric.buildActivity(CallFrameGUIActivity.class, i)).setup().get();
	}

	private CallFrameGUIActivity dial() throws Exception {
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", "5551001"));
		var s = screen(started());
		// callState 2 is the state in which the call shows Connected, as outgoingCall asserts.
		waitFor(() -> s.callState == 2);
		return s;
	}

	private CallFrameGUIActivity ring(String from) throws Exception {
		sw.callUser("5550000", from);
		return screen(next());
	}

	private void end(CallFrameGUIActivity s) throws Exception {
		// The switch ends the call from the far end, and the screen must then finish by itself.
		sw.hangup();
		waitFor(s::isFinishing);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tick(int ms) {
		// Advances the main looper's clock by ms, running the tasks that fall due, such as the
		// call timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static boolean key(Activity a, int code) {
		// Action 0 is KeyEvent.ACTION_DOWN, and the return value tells whether the screen consumed
		// the key.
		return a.onKeyDown(code, new KeyEvent(0, code));
	}

	@Test // details call button: Calling, Ringing, Connected (timer, quality bar), end: BYE; the switch's BYE closes too
	public void outgoingCall() throws Exception {
		var d = Robolectric.buildActivity(ShowDetailsActivity.class, new Intent(app, ShowDetailsActivity.class).putExtra("_id", id)).setup().get();
		ListView l = d.findViewById(R.id.phoneno);
		// Builds the first number row and clicks it, selecting that number before the call button
		// is pressed.
		l.getAdapter().getView(0, null, l).performClick();
		d.findViewById(R.id.call_button).performClick();
		// Only create() is called here, so the watcher is attached before start and resume drive
		// the call. "Calling" is already set after create and so never appears in seen.
		var s = (ctl = Robolectric.buildActivity(CallFrameGUIActivity.class, started()).create()).get();
		assertEquals("Calling", text(s, R.id.statustview));
		List<String> seen = new ArrayList<>();
		s.statusText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence t, int a, int b, int n) {}
			public void onTextChanged(CharSequence t, int a, int b, int n) { seen.add(t.toString()); }
			public void afterTextChanged(Editable e) {}
		});
		ctl.start().resume();
		waitFor(() -> s.callState == 2);
		// The watcher saw exactly these two changes, so no other status text came between them.
		assertEquals("[Ringing, Connected]", seen.toString());
		assertEquals(View.VISIBLE, s.qualityBar.getVisibility());
		tick(2500);
		// 2.5 s on the clock shows as 00:02, because only whole seconds are displayed.
		assertEquals("00:02", text(s, R.id.timertview));
		click(s, R.id.endcall_button);
		waitFor(s::isFinishing);
		// The BYE is addressed to Alice's number at the switch host.
		assertTrue(sw.received.contains("BYE sip:5551001@127.0.0.1 SIP/2.0"));
		// A second call, ended by the switch, checks that the far end's BYE closes the screen as
		// well.
		end(dial());
	}

	@Test // incoming with the launcher in front: name or unknown; accept by button / CALL key (ACK unanswered), decline by button (no Bluetooth adapter: no toggle) / ENDCALL
	public void incomingCall() throws Exception {
		var a = ring("5551001");
		// A known caller shows the contact's name, while an unknown number shows "Unknown".
		assertEquals("Incoming call Alice", text(a, R.id.statustview) + " " + text(a, R.id.nametview));
		click(a, R.id.accept_button);
		waitFor(() -> a.callState == 2);
		end(a);
		var b = ring("5559999");
		assertEquals("Unknown", text(b, R.id.nametview));
		// The CALL key accepts the call like the accept button.
		key(b, KeyEvent.KEYCODE_CALL);
		waitFor(() -> b.callState == 2);
		end(b);
		// This is set before the next screen is built, so that screen finds no Bluetooth and hides
		// its toggle.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		var c = ring("5551001");
		assertFalse(c.findViewById(R.id.bluetooth_button).isShown());
		click(c, R.id.decline_button);
		waitFor(c::isFinishing);
		var d = ring("5551001");
		key(d, KeyEvent.KEYCODE_ENDCALL);
		waitFor(d::isFinishing);
		// Both declines, by button and by ENDCALL, reached the switch as 486 Busy Here.
		assertEquals(2, Collections.frequency(sw.received, "SIP/2.0 486 Busy Here"));
		assertEquals(4, Collections.frequency(sw.received, "SIP/2.0 200 OK"));
	}

	@Test // after Home: ConfirmDialogue, closed when the caller gives up, or accepting via the call screen; far end's BYE: audio mode normal
	public void incomingInBackground() throws Exception {
		// userLeaving and pause put the launcher in the background, so incoming calls arrive as a
		// ConfirmDialogue.
		launcher.userLeaving().pause();
		var q = question();
		// The caller hangs up before any answer, which closes the dialogue.
		sw.hangup();
		waitFor(q::isFinishing);
		// Item 0 accepts the call, which opens the call screen.
		question().getListView().performItemClick(null, 0, 0);
		var s = screen(next());
		waitFor(() -> s.callState == 2);
		assertEquals("Connected", text(s, R.id.statustview));
		var am = app.getSystemService(AudioManager.class);
		// The audio mode is in-communication during the call and returns to normal after the far
		// end's BYE.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
		end(s);
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
	}

	/**
	 * Has the switch call 5550000 from Alice, then opens the dialogue that the app starts for that
	 * call.
	 */
	private ConfirmDialogue question() throws Exception {
		sw.callUser("5550000", "5551001");
		Intent i = next();
		assertEquals(ConfirmDialogue.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ConfirmDialogue.class, i).setup().get();
	}

	@Test // audio buttons change the device's audio, toast; onDestroy turns off what is on
	public void audioRoutes() throws Exception {
		var s = dial();
		var am = gui.getSystemService(AudioManager.class);
		click(s, R.id.mute_button);
		click(s, R.id.speaker_button);
		assertTrue(am.isMicrophoneMute() && am.isSpeakerphoneOn());
		click(s, R.id.sound_button);
		// The sound button mutes the voice-call stream and shows a toast; pressed again, it
		// unmutes the stream.
		assertTrue(am.isStreamMute(STREAM_VOICE_CALL));
		assertEquals("Sound off", ShadowToast.getTextOfLatestToast());
		click(s, R.id.sound_button);
		assertFalse(am.isStreamMute(STREAM_VOICE_CALL));
		var ad = BluetoothAdapter.getDefaultAdapter();
		var bt = shadowOf(ad);
		bt.setEnabled(false);
		click(s, R.id.bluetooth_button);
		// With Bluetooth off, the button asks the system to enable it instead of routing audio.
		var req = shadowOf(app).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, req.getAction());
		bt.setEnabled(true);
		var hs = Shadow.newInstanceOf(BluetoothHeadset.class);
		bt.setProfileProxy(BluetoothProfile.HEADSET, hs);
		shadowOf(s).receiveResult(req, Activity.RESULT_OK, null);
		idle();
		// Bluetooth is enabled but no headset is connected, so SCO stays off.
		assertFalse(am.isBluetoothScoOn());
		shadowOf(hs).addConnectedDevice(ad.getRemoteDevice("00:11:22:33:44:55"));
		// Pausing and resuming make the screen check the headset again; it is now connected, so
		// SCO turns on and a toast is shown.
		ctl.pause().resume();
		idle();
		assertTrue(am.isBluetoothScoOn());
		assertEquals("Bluetooth on", ShadowToast.getTextOfLatestToast());
		// Destroying the screen turns off mute, speaker and SCO.
		ctl.pause().stop().destroy();
		idle();
		assertFalse(am.isMicrophoneMute() || am.isSpeakerphoneOn() || am.isBluetoothScoOn());
	}

	@Test // keys show, play and send DTMF; hardware digits are swallowed
	public void keypad() throws Exception {
		var s = dial();
		ViewGroup pad = s.findViewById(R.id.dialpad);
		// Child 0 of the pad is skipped, and rows 1 to 4 hold three keys each, so i = 10 is row 4,
		// column 1, the '0' key.
		for (int i = 0; i < 12; i++)
			((ViewGroup) pad.getChildAt(1 + i / 3)).getChildAt(i % 3).performClick();
		// The hardware 5 is consumed but adds nothing to the number field.
		assertTrue(key(s, KeyEvent.KEYCODE_5));
		assertEquals("123456789*0#", text(s, R.id.enternumber));
		// Tones follow the key order, with '*' and '#' playing 10 and 11.
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11]",
				ShadowToneGenerator.getPlayedTones().stream().map(t -> t.type()).toList().toString());
		// Each key also reaches the switch as a message that starts with "Signal=" followed by the
		// key character.
		waitFor(() -> sw.received.stream().filter(m -> m.startsWith("Signal="))
				.map(m -> m.substring(7)).toList().toString().equals("[1, 2, 3, 4, 5, 6, 7, 8, 9, *, 0, #]"));
	}

	@Test // volume bars: new label green, previous white; level applied
	public void volumeBars() throws Exception {
		var s = ring("5551001");
		SeekBar in = s.findViewById(R.id.in_control), out = s.findViewById(R.id.out_control);
		// The in bar moves twice: the label for the latest level takes one colour and the label
		// for the earlier level the other.
		in.setProgress(2);
		in.setProgress(4);
		out.setProgress(1);
		idle();
		// Labels are numbered level plus one: in levels 2 and 4 touch in_control_3 and
		// in_control_5, and out level 1 touches out_control_2. The colours are compared as ints.
		assertEquals("-1 -16711936 -1 -16711936", color(s, R.id.in_control_3) + " " + color(s, R.id.in_control_5) + " "
				+ color(s, R.id.out_control_1) + " " + color(s, R.id.out_control_2));
		var am = s.getSystemService(AudioManager.class);
		// After these moves the voice-call stream is at its maximum and AudioState.micLevel is 2.
		assertEquals(am.getStreamMaxVolume(STREAM_VOICE_CALL), am.getStreamVolume(STREAM_VOICE_CALL));
		assertEquals(2, AudioState.micLevel);
	}

	private static int color(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	@Test // quality bands, sound panel, drawer, proximity (until the call ends)
	public void screenParts() throws Exception {
		var s = dial();
		// Waits until the screen has sent OPTIONS to Alice and QualityMeter reports 100.
		waitFor(() -> sw.received.contains("OPTIONS sip:5551001@127.0.0.1 SIP/2.0") && QualityMeter.getQuality() == 100);
		// The quality label changes only after time passes on the main looper; hence the ticks.
		tick(5500);
		assertEquals("Excellent", text(s, R.id.link_quality));
		// With OPTIONS left unanswered, the quality falls below 60 and the label becomes Poor.
		sw.answerOptions = false;
		waitFor(() -> QualityMeter.getQuality() < 60);
		tick(5000);
		assertEquals("Poor", text(s, R.id.link_quality));
		View panel = s.findViewById(R.id.sound_control_panel), content = ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		click(s, R.id.sound_control_button);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(s, R.id.close_button);
		assertEquals(View.GONE, panel.getVisibility());
		SlidingDrawer drawer = s.findViewById(R.id.dialpad_drawer);
		drawer.open();
		// The drawer handle shows handle_down when the drawer is open and handle_up when it is
		// closed.
		assertEquals(R.drawable.handle_down, shadowOf(s.handleImage.getDrawable()).getCreatedFromResId());
		drawer.close();
		assertEquals(R.drawable.handle_up, shadowOf(s.handleImage.getDrawable()).getCreatedFromResId());
		// A reading of 0 hides the content, and a reading of 5 shows it again.
		proximity(0);
		assertEquals(View.INVISIBLE, content.getVisibility());
		proximity(5);
		assertEquals(View.VISIBLE, content.getVisibility());
		proximity(0);
		// Ending the call while the sensor reads near restores the content and unregisters the
		// sensor listener.
		click(s, R.id.endcall_button);
		assertEquals(View.VISIBLE, content.getVisibility());
		assertFalse(shadowOf(sensors).hasListener(s));
	}

	private void proximity(float v) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[] {v}).build());
	}
}
