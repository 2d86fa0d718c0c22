/*
 * Handles dialer commands, where each broadcast carries one extra whose key selects the action and
 * whose value is a String or a two-element String array. Calls, messages, groups and presence go
 * to the SIPProvider singleton. Audio keys change the AudioManager and mirror the mode in
 * AudioState.streamMode. Actions that open a screen go through start.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.ims.ImsStatusFragment;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.AudioState;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Acts on each dialerguiintent key through SIPProvider or the device's AudioManager; every end of a call sets the audio mode back. */
class DialerReceiver extends BroadcastReceiver {
	private final Activity activity;

	DialerReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the first key in the extras' key set is acted on, so each command must be sent as
		// an intent with a single extra.
		String key = intent.getExtras().keySet().iterator().next();
		Object value = intent.getExtras().get(key);
		// text is null for array values and pair is null for string values, so each case must be
		// sent the kind of value it reads.
		String text = value instanceof String ? (String) value : null;
		String[] pair = value instanceof String[] ? (String[]) value : null;
		SIPProvider sip = SIPProvider.getInstance();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		switch (key) {
		case "startcall":
			sip.call(text);
			// The assignment stores the mode in AudioState.streamMode as well as applying it, so
			// both always agree.
			audio.setMode(AudioState.streamMode = AudioManager.MODE_IN_COMMUNICATION);
			start(new Intent(activity, CallFrameGUIActivity.class).putExtra("from_dialer", "outgoing").putExtra("number", text));
			break;
		case "startsms": start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + text))); break;
		case "startims": start(new Intent(activity, SendMessageActivity.class).putExtra("number", text)); break;
		case "outgoingmessage": sip.sendMessage(pair[0], pair[1]); break;
		case "outgoinggroupmessage": sip.sendGroupMessage(pair[0], pair[1]); break;
		case "creategroup": sip.createGroup(pair[0], pair[1]); break;
		case "changegroupname": sip.renameGroup(pair[0], pair[1]); break;
		case "addgroupmember": sip.addGroupMembers(pair[0], pair[1]); break;
		case "removegroupmember": sip.removeGroupMembers(pair[0], pair[1]); break;
		case "leavegroup": sip.leaveGroup(text); break;
		case "changestatus": sip.publishPresence(ImsStatusFragment.presenceStatus, ImsStatusFragment.presenceNote); break;
		case "send_dtmf": sip.sendDtmf(text); break;
		case "call_state":
			// Only "ended" returns the mode to MODE_NORMAL; ringing and connected leave it
			// unchanged.
			if (text.equals("ended"))
				audio.setMode(AudioState.streamMode = AudioManager.MODE_NORMAL);
			break;
		// text must be decimal digits, as OutControlSeekListener sends them; anything else makes
		// parseInt throw NumberFormatException.
		case "mic_level": AudioState.micLevel = Integer.parseInt(text); break;
		case "from_call":
			// on is true for any value that starts with start_; e.g. start_speaker turns the
			// speakerphone on, and any other prefix such as stop_speaker turns it off.
			boolean on = text.startsWith("start_");
			if (text.equals("accept")) {
				sip.answer();
				audio.setMode(AudioState.streamMode = AudioManager.MODE_IN_COMMUNICATION);
			} else if (text.equals("reject"))
				sip.hangup();
			else if (text.endsWith("_mute"))
				audio.setMicrophoneMute(on);
			else if (text.endsWith("_speaker"))
				audio.setSpeakerphoneOn(on);
			else if (text.endsWith("_sound"))
				audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, on ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
			else if (on) {
				// Reached by start_bluetooth or any start_ value without a listed suffix; SCO is
				// started before audio is routed to it.
				audio.startBluetoothSco();
				audio.setBluetoothScoOn(true);
			} else {
				// Every remaining value ends up here: routing is taken off SCO before SCO is
				// stopped.
				audio.setBluetoothScoOn(false);
				audio.stopBluetoothSco();
			}
		}
	}

	/**
	 * After opening the screen, sends a dialpad_intent_filter broadcast to local listeners, with
	 * no extras.
	 */
	private void start(Intent intent) {
		activity.startActivity(intent);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter"));
	}
}
