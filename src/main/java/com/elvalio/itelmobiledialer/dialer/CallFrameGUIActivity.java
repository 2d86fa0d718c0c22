/*
 * Runs the in-call screen and talks to the dialer only through in-process local broadcasts. It
 * sends intents with action com.elvalio.itelmobiledialer.dialerguiintent carrying either a
 * "from_call" command (accept, reject, start/stop mute, speaker, sound, bluetooth) or a
 * "send_dtmf" digit, and listens for com.elvalio.dialer.broadcastfromdialer through
 * dialerReceiver. onCreate binds the views and chooses which toggle buttons to show by API level.
 * It then reads the "from_dialer", "number" and "fromDialogue" extras, takes a wake lock and
 * registers for the proximity sensor. onDestroy undoes this: it restores the volume stream,
 * unregisters the receiver and sensor, sends stop commands for checked toggles and releases the
 * lock.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.media.AudioState;
import com.elvalio.itelmobiledialer.media.CallStats;
import com.elvalio.itelmobiledialer.media.QualityMeter;
import com.elvalio.itelmobiledialer.util.AppForegroundTracker;
import com.elvalio.itelmobiledialer.util.ContactDataHelper;
import com.elvalio.itelmobiledialer.util.DtmfPlayer;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

public class CallFrameGUIActivity extends Activity implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private LinearLayout acceptDeclineSpace, endCallSpace;
	private BroadcastReceiver dialerReceiver;
	private ImageView contactImage, soundControlButton;
	private ViewGroup soundControlPanel;
	private TextView nameText, numberText, enterNumberText;
	TextView statusText, linkQualityText, timerText;
	ImageView linkQualityImage;
	private ToggleButton muteButton, speakerButton, bluetoothButton, soundButton;
	private MultiDirectionSlidingDrawer dialpadDrawer;
	ImageView handleImage;
	private Handler handler;
	private DtmfPlayer dtmfPlayer;
	int pendingVolume, pendingStream;
	/**
	 * Id names of the currently green level label for each seek bar. highlightSeekLabel sets them
	 * and clearSeekLabel reads them; they start at level 1.
	 */
	String inControlId, outControlId;
	private SeekBar inControlBar, outControlBar;
	
	private int streamType = 1;
	
	/**
	 * True while the sound control panel is visible; onClick flips it each time the panel is shown
	 * or hidden.
	 */
	private boolean soundPanelOpen;
	LinearLayout qualityBar;
	/**
	 * The stream the volume keys controlled before onCreate switched to ring or voice call;
	 * onDestroy puts it back.
	 */
	private int savedVolumeStream;
	private BluetoothProfile.ServiceListener profileListener;
	private LinearLayout muteButtonBack, bluetoothButtonBack, speakerButtonBack, soundButtonBack;
	private final boolean initialized = false;
	BluetoothAdapter bluetoothAdapter = null;
	BluetoothHeadset bluetoothHeadset;
	PowerManager.WakeLock wakeLock;
	/**
	 * Set by setBluetoothPending, then acted on and cleared in the next onResume.
	 */
	boolean bluetoothPending = false;
	int callState = 0;
	private BluetoothDevice bluetoothDevice = null;
	
	/**
	 * Static and volatile so the last speaker choice is readable outside this instance; onCreate
	 * resets it to false and setSpeaker keeps it in step with the commands it sends.
	 */
	public static volatile boolean speakerOn = false;

	/**
	 * The receiver is created here so that onCreate registers, and onDestroy unregisters, one and
	 * the same instance.
	 */
	public CallFrameGUIActivity() {
		soundPanelOpen = false;
		inControlId = "in_control_1";
		outControlId = "out_control_1";
		
		dialerReceiver = new CallReceiver(this);
	}
	
	/**
	 * Posts to handler, so it may only run after onCreate has created the handler. The posted
	 * SensorHideRunnable runs later on the main thread, where the handler was made.
	 */
	final void hideQualityBar() {
		qualityBar.setVisibility(View.INVISIBLE);
		handler.post(new SensorHideRunnable(this));
	}

	// Seek bar level labels are looked up by name: in_control_N / out_control_N
	void clearSeekLabel(SeekBar bar) {
		// The in bar and the out bar each keep their own highlighted label, chosen by the bar's
		// view id.
		String labelId;
		if (bar.getId() == R.id.in_control) {
			labelId = inControlId;
		} else {
			labelId = outControlId;
		}
		// A null name means no label is highlighted for that bar, so there is nothing to turn back
		// to white.
		if (labelId != null) {
			((TextView) findViewById(getResources().getIdentifier(labelId, "id", getPackageName())))
					.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Builds the label's id name from the level and finds the view by name. For example, level 3
	 * on the in bar gives "in_control_3", which is turned green and stored so that clearSeekLabel
	 * can turn it white later. The level must match an existing label id in the layout.
	 */
	void highlightSeekLabel(SeekBar bar, int level) {
		String labelId;
		if (bar.getId() == R.id.in_control) {
			labelId = "in_control_" + level;
			inControlId = labelId;
		} else {
			labelId = "out_control_" + level;
			outControlId = labelId;
		}
		((TextView) findViewById(getResources().getIdentifier(labelId, "id", getPackageName())))
				.setTextColor(Color.GREEN);
	}

	/**
	 * Shows a toast, then sends start_mute or stop_mute; the dialer does the actual muting.
	 */
	void setMute(boolean isOn) {
		if (isOn) {
			Toast.makeText(this, getString(R.string.mute_on), 3000).show();
			sendDialerBroadcast("from_call", "start_mute");
		} else {
			Toast.makeText(this, getString(R.string.mute_off), 3000).show();
			sendDialerBroadcast("from_call", "stop_mute");
		}
	}
	
	/**
	 * Each intent carries exactly one extra. LocalBroadcastManager delivers it only to receivers
	 * in this process.
	 */
	final void sendDialerBroadcast(String key, String val) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, val);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * The button is shown only with a bluetoothAdapter. Enabling needs the user's consent first, and
	 * the request goes out through startActivityForResult. From API 11 the headset profile proxy
	 * is fetched before anything else. Below that, the dialer is told to start Bluetooth directly.
	 */
	final void toggleBluetooth(boolean isOn) {
		if(isOn) {
			// turn on bluetooth
			if(!bluetoothAdapter.isEnabled()) {
				// Request code 100 is matched in onActivityResult; on RESULT_OK it calls this
				// method again, so the enabled branch below runs once the adapter is on.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 100);
			} else {
				// bluetooth is on, get profile
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// getProfileProxy delivers the headset proxy later to the listener, which gets
					// this activity.
					profileListener = new BluetoothProfileListener(this);
					bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
				} else {
					Toast.makeText(this, getString(R.string.bluetooth_on), 3000).show();
					sendDialerBroadcast("from_call", "start_bluetooth");
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
			sendDialerBroadcast("from_call", "stop_bluetooth");
		}
	}
	
	private void acceptCall() {
		sendDialerBroadcast("from_call", "accept");
	}

	void updateLinkQuality() {
		// Reading and then resetting the meter means each call reflects only the samples gathered
		// since the previous call.
		int quality = QualityMeter.getQuality();
		QualityMeter.reset();
		Log.i("jdoe", "quality is " + quality);
		// Thresholds run from high to low, so the first match wins: 95 gives excellent with the
		// online icon, 85 gives good (online), 75 medium (away), 65 bad (away), and anything under
		// 60 gives poor with the busy icon.
		if (quality >= 90) {
			linkQualityText.setText(getString(R.string.quality_excellent));
			linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
		} else if (quality >= 80) {
			linkQualityText.setText(getString(R.string.quality_good));
			linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
		} else if (quality >= 70) {
			linkQualityText.setText(getString(R.string.quality_medium));
			linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
		} else if (quality >= 60) {
			linkQualityText.setText(getString(R.string.quality_bad));
			linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
		} else {
			linkQualityText.setText(getString(R.string.quality_poor));
			linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
		}
	}
	
    /**
     * Used by the decline button, the end-call button and the end-call key alike; it also hides
     * the quality bar.
     */
    private void rejectCall() {
    	sendDialerBroadcast("from_call", "reject");
		hideQualityBar();
	}

	void setSpeaker(boolean isOn) {
		if (isOn) {
			Toast.makeText(this, getString(R.string.speaker_on), 3000).show();
			sendDialerBroadcast("from_call", "start_speaker");
			speakerOn = true;
		} else {
			Toast.makeText(this, getString(R.string.speaker_off), 3000).show();
			sendDialerBroadcast("from_call", "stop_speaker");
			speakerOn = false;
		}
	}
    
    /**
     * Volume keys now control the voice-call stream, and the accept/decline buttons give way to
     * the end-call button.
     */
    final void showOutgoingCall() {
    	setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
		findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
	}

	// A checked sound button means the sound is off
	void setSound(boolean isOff) {
		if (isOff) {
			Toast.makeText(this, getString(R.string.sound_off), 3000).show();
			sendDialerBroadcast("from_call", "stop_sound");
		} else {
			Toast.makeText(this, getString(R.string.sound_on), 3000).show();
			sendDialerBroadcast("from_call", "start_sound");
		}
	}

	/**
	 * Only records the request; onResume does the Bluetooth work when the activity comes back.
	 */
	void setBluetoothPending() {
		bluetoothPending = true;
	}
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// Only the Bluetooth enable request (code 100) is handled. On refusal the toggle is
		// unchecked so it matches the adapter state.
		if(reqCode == 100) {
			if(resCode == RESULT_OK) {
				// bluetooth enabling succeeded
				toggleBluetooth(true);
			} else {
				// user cancelled enabling bluetooth
				bluetoothButton.setChecked(false);
			}
		}
	}

	/**
	 * Dispatches on the clicked view's id. Both the sound control button and the close button flip
	 * the sound panel. Each dial pad key sends its digit as "send_dtmf", appends it to the
	 * entered-number text and plays its tone. Digits use their own value as the tone index, while
	 * * uses 10 and # uses 11.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.accept_button:
			acceptCall();
			break;

		case R.id.decline_button:
		case R.id.endcall_button:
			rejectCall();
			break;
			
		case R.id.sound_control_button:
		case R.id.close_button:
			if(!soundPanelOpen) {
				soundControlButton.setImageResource(R.drawable.gain_on);
				soundControlPanel.setVisibility(View.VISIBLE);
			} else {
				soundControlButton.setImageResource(R.drawable.gain_off); 
				soundControlPanel.setVisibility(View.GONE);
			}
			soundPanelOpen = !soundPanelOpen;
			break;
			
		case R.id.cp_one:
			sendDialerBroadcast("send_dtmf", "1");
			enterNumberText.setText(enterNumberText.getText().toString() + "1");
			dtmfPlayer.playTone(1);
			break;
		case R.id.cp_two:
			sendDialerBroadcast("send_dtmf", "2");
			enterNumberText.setText(enterNumberText.getText().toString() + "2");
			dtmfPlayer.playTone(2);
			break;
		case R.id.cp_three:
			sendDialerBroadcast("send_dtmf", "3");
			enterNumberText.setText(enterNumberText.getText().toString() + "3");
			dtmfPlayer.playTone(3);
			break;
		case R.id.cp_four:
			sendDialerBroadcast("send_dtmf", "4");
			enterNumberText.setText(enterNumberText.getText().toString() + "4");
			dtmfPlayer.playTone(4);
			break;
		case R.id.cp_five:
			sendDialerBroadcast("send_dtmf", "5");
			enterNumberText.setText(enterNumberText.getText().toString() + "5");
			dtmfPlayer.playTone(5);
			break;
		case R.id.cp_six:
			sendDialerBroadcast("send_dtmf", "6");
			enterNumberText.setText(enterNumberText.getText().toString() + "6");
			dtmfPlayer.playTone(6);
			break;
		case R.id.cp_seven:
			sendDialerBroadcast("send_dtmf", "7");
			enterNumberText.setText(enterNumberText.getText().toString() + "7");
			dtmfPlayer.playTone(7);
			break;
		case R.id.cp_eight:
			sendDialerBroadcast("send_dtmf", "8");
			enterNumberText.setText(enterNumberText.getText().toString() + "8");
			dtmfPlayer.playTone(8);
			break;
		case R.id.cp_nine:
			sendDialerBroadcast("send_dtmf", "9");
			enterNumberText.setText(enterNumberText.getText().toString() + "9");
			dtmfPlayer.playTone(9);
			break;
		case R.id.cp_star:
			sendDialerBroadcast("send_dtmf", "*");
			enterNumberText.setText(enterNumberText.getText().toString() + "*");
			dtmfPlayer.playTone(10);
			break;
		case R.id.cp_zero:
			sendDialerBroadcast("send_dtmf", "0");
			enterNumberText.setText(enterNumberText.getText().toString() + "0");
			dtmfPlayer.playTone(0);
			break;
		case R.id.cp_hash:
			sendDialerBroadcast("send_dtmf", "#");
			enterNumberText.setText(enterNumberText.getText().toString() + "#");
			dtmfPlayer.playTone(11);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared statics are reset at the start of every call screen so values from an earlier
		// call do not carry over.
		speakerOn = false;
		CallStats.callStatus = 0;
		AudioState.streamMode = 0;
		// Read before any setVolumeControlStream call below, so it holds the prior stream.
		savedVolumeStream = getVolumeControlStream();
		setContentView(R.layout.callframe);

		handler = new Handler();
		qualityBar = (LinearLayout) findViewById(R.id.quality_bar);
		qualityBar.setVisibility(View.INVISIBLE);

		linkQualityText = (TextView) findViewById(R.id.link_quality);

		linkQualityImage = (ImageView) findViewById(R.id.link_quality_image);

		soundControlButton = (ImageView) findViewById(R.id.sound_control_button);
		soundControlPanel = (LinearLayout) findViewById(R.id.sound_control_panel);

		dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
		handleImage = (ImageView) findViewById(R.id.handle);
		dialpadDrawer.setOnDrawerOpenListener(new DrawerOpenListener(this));
		dialpadDrawer.setOnDrawerCloseListener(new DrawerCloseListener(this));

		endCallSpace = (LinearLayout) findViewById(R.id.endcall_button_space);
		acceptDeclineSpace = (LinearLayout) findViewById(R.id.accept_decline_button_space);
		
		statusText = (TextView) findViewById(R.id.statustview);
		timerText = (TextView) findViewById(R.id.timertview);
		numberText = (TextView) findViewById(R.id.numtview);
		nameText = (TextView) findViewById(R.id.nametview);
		enterNumberText = (TextView) findViewById(R.id.enternumber);
		contactImage = (ImageView) findViewById(R.id.contact_image);

		muteButton = (ToggleButton) findViewById(R.id.mute_button);
		muteButton.setOnCheckedChangeListener(new MuteCheckListener(this));
		
		bluetoothButton = (ToggleButton) findViewById(R.id.bluetooth_button);
		bluetoothButton.setOnCheckedChangeListener(new BluetoothCheckListener(this));
		
		speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
		speakerButton.setOnCheckedChangeListener(new SpeakerCheckListener(this));
		
		soundButton = (ToggleButton) findViewById(R.id.sound_button);
		soundButton.setOnCheckedChangeListener(new SoundCheckListener(this));

		muteButtonBack = (LinearLayout) findViewById(R.id.mute_button_back);
		bluetoothButtonBack = (LinearLayout) findViewById(R.id.bluetooth_button_back);
		speakerButtonBack = (LinearLayout) findViewById(R.id.speaker_button_back);
		soundButtonBack = (LinearLayout) findViewById(R.id.sound_button_back);
		
		inControlBar = (SeekBar) findViewById(R.id.in_control);
		inControlBar.setOnSeekBarChangeListener(new InControlSeekListener(this));
		
		outControlBar = (SeekBar) findViewById(R.id.out_control);
		outControlBar.setOnSeekBarChangeListener(new OutControlSeekListener(this));

		// Button sets by API level: below Gingerbread, mute and sound; from Gingerbread to below
		// Honeycomb, mute and Bluetooth; from Honeycomb on, mute, speaker and Bluetooth. Each
		// button's background layout is shown or hidden along with it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			muteButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.GONE);
			bluetoothButtonBack.setVisibility(View.GONE);
			
			muteButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.GONE);
		}
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			muteButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.GONE);
			
			muteButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.GONE);
			bluetoothButtonBack.setVisibility(View.VISIBLE);	
			soundButtonBack.setVisibility(View.GONE);
		}
		else {
			muteButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.VISIBLE);
			bluetoothButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.GONE);
			
			muteButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.VISIBLE);
			bluetoothButtonBack.setVisibility(View.VISIBLE);	
			soundButtonBack.setVisibility(View.GONE);
		}
		
		dtmfPlayer = new DtmfPlayer();

		// A null adapter hides the Bluetooth button regardless of the API branch above.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter there is nothing to toggle
		if(bluetoothAdapter == null) {
			bluetoothButton.setVisibility(View.GONE);
			bluetoothButtonBack.setVisibility(View.GONE);
		}
		
		// Accept/decline is the default layout; the "from_dialer" extra below can switch it.
		acceptDeclineSpace.setVisibility(View.VISIBLE);
		endCallSpace.setVisibility(View.GONE);

		LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
		          new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		// "incoming" keeps accept/decline and points the volume keys at the ring stream.
		// "outgoing" switches to the end-call layout. A missing or other value leaves the
		// defaults.
		String dialerStatus = getIntent().getStringExtra("from_dialer");
		if (dialerStatus != null) {
			if (dialerStatus.compareTo("incoming") == 0) {
				statusText.setText(getString(R.string.incoming_call));
				setVolumeControlStream(AudioManager.STREAM_RING);
				findViewById(R.id.endcall_button_space).setVisibility( View.INVISIBLE);
				findViewById(R.id.accept_decline_button_space).setVisibility( View.VISIBLE);
			} else if (dialerStatus.compareTo("outgoing") == 0) {
				statusText.setText(getString(R.string.calling));
				showOutgoingCall();
			}
		}
		
		String number = getIntent().getStringExtra("number");
		numberText.setText(number);
		// A number with no contact name shows the unknown-caller string; with no photo bitmap, the
		// image is loaded from the contact photo URI instead.
		String name = ContactDataHelper.getContactName(this, number);
		if (name == null)
			name = getString(R.string.unknown);
		nameText.setText(name);
		
		Bitmap contactPhoto = ContactDataHelper.getContactPhoto(this, number);
		if(contactPhoto == null)
			contactImage.setImageURI(ContactDataHelper.getContactPhotoUri(this, number));
		else
			contactImage.setImageBitmap(contactPhoto);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// If the wake lock cannot be created, it stays null; the acquire below and the release in
		// onDestroy both check for that.
		try {
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "MobileDialer");
		} catch (Exception e) {

		}
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// Set when the screen is opened from a dialogue that already accepted, so the accept
		// command goes out at once.
		if(getIntent().getBooleanExtra("fromDialogue", false)) {
			acceptCall();
		}
		
		// Passing handler makes sensor callbacks arrive on the main thread, where onSensorChanged
		// changes views.
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
		if(wakeLock != null) {
			wakeLock.acquire();	
		}

		
		// These flags let the call screen appear over the lock screen, turn the display on and
		// keep it on for the call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		((PowerManager) getSystemService(POWER_SERVICE)).userActivity(SystemClock.uptimeMillis(), true);
	}
	
	@Override
	protected void onDestroy() {
		// Teardown mirrors onCreate: first the volume stream is restored and the receiver removed,
		// then commands are sent for toggles still checked.
		setVolumeControlStream(savedVolumeStream);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
		// A stop command is sent for each of speaker, mute and Bluetooth that is still checked, so
		// the dialer gets its off state when the screen closes.
		if(speakerButton.isChecked())
			sendDialerBroadcast("from_call", "stop_speaker");
		if(muteButton.isChecked())
			sendDialerBroadcast("from_call","stop_mute");
		if(bluetoothButton.isChecked())
			sendDialerBroadcast("from_call", "stop_bluetooth");
		sensorManager.unregisterListener(this);
		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Maps the key to the character it types on this input device. For example, the key for 5
		// gives '5'.
		char numberChar = KeyCharacterMap.load(event.getDeviceId())
				.getNumber(keyCode);
		// Digit, star, hash and delete keys are consumed without action, the call key accepts and
		// the end-call key rejects. Any other key returns false.
		if ((numberChar >= '0' && numberChar <= '9') || numberChar == '#' ||numberChar == '*' || keyCode == KeyEvent.KEYCODE_DEL)
			return true;

		else if (keyCode == KeyEvent.KEYCODE_CALL) {
			acceptCall();
			return true;
		}

		else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
			rejectCall();
			return true;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When Bluetooth was pending, bluetoothPending is tested first, so the adapter is only
		// touched then. With the adapter on and API 11 or above, the headset proxy is fetched with
		// BluetoothConnectListener. With the adapter off, the toggle is unchecked. The flag is
		// cleared on every resume, so a request is handled at most once.
		AppForegroundTracker.markForeground();
		if(bluetoothPending && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bluetoothAdapter.isEnabled()) {
			profileListener = new BluetoothConnectListener(this);
			bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
		} else if(bluetoothPending && !bluetoothAdapter.isEnabled()) {
			bluetoothButton.setChecked(false);
		}
		bluetoothPending = false;
	}

	// Hides the call screen while the proximity sensor is covered
	@Override
	public void onSensorChanged(SensorEvent event) {
		Window w = getWindow();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		View v = ((ViewGroup)w.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		// A proximity reading above 0 counts as uncovered and restores the view without
		// fullscreen. A reading of 0 hides the layout's root child and sets fullscreen.
		if(event.values[0] > 0) {
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			v.setVisibility(View.VISIBLE);
		} else {
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			v.setVisibility(View.INVISIBLE);
		}
		// Changing the LayoutParams copy has no effect until it is written back to the window
		// here.
		w.setAttributes(params);
	}
}
