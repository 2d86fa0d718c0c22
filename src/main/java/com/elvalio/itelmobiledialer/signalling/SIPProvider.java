/*
 * Speaks a small SIP dialect over one UDP socket connected to the switch. Public methods queue
 * work onto a single-thread executor, which alone touches protocol state. A separate thread blocks
 * on the socket and queues each datagram for handle(). Results leave as LocalBroadcastManager
 * intents posted on the main thread: call states on the dialer action, and registration, messages,
 * presence and group records on the message action. A call goes from state 0 to 1 or 2, then to 3
 * with a one-second OPTIONS ping feeding QualityMeter, and back to 0 through end(). start() must
 * come first, since it creates the executor.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.media.QualityMeter;
import com.elvalio.itelmobiledialer.util.AppForegroundTracker;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

/** SIP over UDP to the operator's switch: registration, calls, DTMF, link pings, messages, presence and groups. */
public class SIPProvider {
	/**
	 * Set by the executor thread on a 200 to REGISTER and cleared by stop(); volatile so any
	 * thread reads the latest value.
	 */
	public static volatile boolean registered;
	/**
	 * True only when the REGISTER 200 lists MESSAGE in its Allow header. PhoneBookFragment reads
	 * it to decide whether the subscribed-numbers page exists.
	 */
	public volatile boolean IM;
	private static SIPProvider instance;
	/**
	 * CALL carries call_state broadcasts, and MSG carries every registration, message, presence
	 * and group broadcast. TEXT is the content-type header line for text bodies.
	 */
	private static final String CALL = "com.elvalio.dialer.broadcastfromdialer", MSG = "com.elvalio.itelmobiledialer.messageintent",
			TEXT = "Content-Type: text/plain\r\n";
	/**
	 * Handler on the main looper. Every broadcast, and every ContactManager write from incoming
	 * traffic, is posted through it.
	 */
	private Handler main;
	private final Random random = new Random();
	/**
	 * Application context, so starting activities from it needs FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context ctx;
	/**
	 * A single thread, so requests, responses and the ping never interleave and cseq grows without
	 * locks.
	 */
	private ScheduledExecutorService executor;
	/**
	 * The running OPTIONS ping of the connected call, cancelled by end().
	 */
	private ScheduledFuture<?> ping;
	private DatagramSocket socket;
	// the protocol state below is only touched on the executor thread
	private String host, user, self, local, tag, cid, me, peer, num, invite, createId;
	/**
	 * cseq is shared by all requests. inviteSeq keeps the INVITE's number, because ACK and CANCEL
	 * reuse it.
	 */
	private int cseq, inviteSeq, state; // 0 idle, 1 calling out, 2 ringing in, 3 connected

	/**
	 * Lazy singleton; synchronized so all threads get the same instance.
	 */
	public static synchronized SIPProvider getInstance() {
		if (instance == null)
			instance = new SIPProvider();
		return instance;
	}

	/**
	 * Sets the session identity: self is the address of record, and tag is the From tag for the
	 * whole session. Then, on the executor, it opens the socket, starts the receive thread and
	 * registers for 3600 seconds.
	 */
	public void start(Context context, String switchHost, int port, String username, String password) {
		ctx = context.getApplicationContext();
		main = new Handler(Looper.getMainLooper());
		host = switchHost;
		user = username;
		self = "<sip:" + username + "@" + switchHost + ">";
		tag = id();
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.execute(() -> {
			try {
				DatagramSocket s = socket = new DatagramSocket();
				// Connecting fixes the remote end. send() can then build packets without an
				// address, and the socket only receives the switch's datagrams.
				s.connect(new InetSocketAddress(switchHost, port));
				// The local IP and port go into Via and Contact so the switch can reach this
				// socket.
				local = s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort();
				// Started only after the socket is connected and local is set; the thread gets the
				// socket directly.
				new Thread(() -> receive(s)).start();
				out("REGISTER", user, "Expires: 3600\r\n", "");
			} catch (Exception e) {
			}
		});
	}

	/**
	 * Deregistration (Expires 0) and the close are queued before shutdown(). shutdown() still runs
	 * queued tasks but rejects new ones, so any call after stop() throws. Closing the socket ends
	 * the receive loop.
	 */
	public void stop() {
		executor.execute(() -> {
			out("REGISTER", user, "Expires: 0\r\n", "");
			socket.close();
			registered = IM = false;
		});
		executor.shutdown();
	}

	/**
	 * Starts an outgoing dialog with a new Call-ID and our tagged From. The callee's To has no tag
	 * until the answer supplies one. The INVITE's CSeq is kept for ACK and CANCEL.
	 */
	public void call(String number) {
		executor.execute(() -> {
			num = number;
			cid = id();
			me = self + ";tag=" + tag;
			peer = "<sip:" + number + "@" + host + ">";
			inviteSeq = ++cseq;
			state = 1;
			dialog("INVITE", inviteSeq, "", "");
		});
	}

	/**
	 * Does nothing unless an incoming call is ringing. The 200 OK answers the stored INVITE, and
	 * connected() starts the ping.
	 */
	public void answer() {
		executor.execute(() -> {
			if (state == 2) {
				respond(invite, "200 OK");
				connected();
			}
		});
	}

	/**
	 * Ends the call in whatever way the state needs: BYE when connected, CANCEL of the INVITE when
	 * calling out, 486 when declining a ringing call. end() runs even when idle, so an ended
	 * broadcast always follows.
	 */
	public void hangup() {
		executor.execute(() -> {
			if (state == 3)
				dialog("BYE", ++cseq, "", "");
			else if (state == 1)
				dialog("CANCEL", inviteSeq, "", "");
			else if (state == 2)
				respond(invite, "486 Busy Here");
			end();
		});
	}

	/**
	 * Sent only on a connected call, as an in-dialog INFO; for example, digit 5 gives the body
	 * Signal=5.
	 */
	public void sendDtmf(String digit) {
		executor.execute(() -> {
			if (state == 3)
				dialog("INFO", ++cseq, "Content-Type: application/dtmf-relay\r\n", "Signal=" + digit);
		});
	}

	/**
	 * Stores the outgoing message and broadcasts on the calling thread, before the send is queued.
	 * The MESSAGE itself is a standalone request with a fresh Call-ID.
	 */
	public void sendMessage(String number, String text) {
		store(number, null, text, false);
		executor.execute(() -> out("MESSAGE", number, TEXT, text));
	}

	/**
	 * Stored under the user's own number with the group id. It is sent with the group id as the
	 * target user and repeated in X-Group.
	 */
	public void sendGroupMessage(String groupId, String text) {
		store(user, groupId, text, false);
		executor.execute(() -> out("MESSAGE", groupId, "X-Group: " + groupId + "\r\n" + TEXT, text));
	}

	/**
	 * PUBLISH to our own address. The body is status;note, the same form handle() splits from
	 * incoming presence NOTIFYs.
	 */
	public void publishPresence(String status, String note) {
		executor.execute(() -> out("PUBLISH", user, "Event: presence\r\n" + TEXT, status + ";" + note));
	}

	public void createGroup(String members, String name) {
		groupOp("create", null, name + "\n" + members);
	}

	public void addGroupMembers(String groupId, String members) {
		groupOp("add", groupId, members);
	}

	public void removeGroupMembers(String groupId, String members) {
		groupOp("remove", groupId, members);
	}

	public void renameGroup(String groupId, String name) {
		groupOp("rename", groupId, name);
	}

	public void leaveGroup(String groupId) {
		groupOp("leave", groupId, "");
	}

	/**
	 * Every group operation is a MESSAGE tagged with X-Group-Op. A create has no id yet, so it
	 * targets the user part group and sends name, a newline, then the members. Its Call-ID is
	 * remembered so the reply carrying the new record can be recognised.
	 */
	private void groupOp(String op, String groupId, String body) {
		executor.execute(() -> {
			String callId = out("MESSAGE", groupId == null ? "group" : groupId, "X-Group-Op: " + op + "\r\n" + (groupId == null ? "" : "X-Group: " + groupId + "\r\n") + TEXT, body);
			if (groupId == null)
				createId = callId;
		});
	}

	/**
	 * Runs on its own thread, blocking on the socket. The buffer is reused, so each datagram is
	 * copied into a String before the next receive, and parsing happens on the executor. The loop
	 * ends when receive throws, as it does once stop() closes the socket.
	 */
	private void receive(DatagramSocket s) {
		byte[] buffer = new byte[65536];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				s.receive(packet);
				String message = new String(buffer, 0, packet.getLength(), UTF_8);
				executor.execute(() -> handle(message));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Executor thread only. Cuts the message at its first line and at its blank line, then
	 * branches. Responses update registration, the ping count, group creation or the outgoing
	 * call. Requests are answered first and then acted on.
	 */
	private void handle(String message) {
		String first = message.substring(0, message.indexOf("\r\n")), callId = header(message, "Call-ID"), from = user(header(message, "From")),
				group = header(message, "X-Group"), body = message.substring(message.indexOf("\r\n\r\n") + 4);
		if (first.startsWith("SIP/2.0 ")) {
			// The status code is the three digits after "SIP/2.0 "; for example, SIP/2.0 180
			// Ringing gives 180. Any response to OPTIONS, whatever its code, counts as an answer
			// for QualityMeter. A CSeq such as 7 INVITE names the request being answered.
			int code = Integer.parseInt(first.substring(8, 11));
			String method = header(message, "CSeq").split(" ")[1];
			if (method.equals("REGISTER") && code == 200) {
				registered = true;
				// String.valueOf turns a missing Allow header into the text null, which leaves IM
				// false instead of throwing.
				IM = String.valueOf(header(message, "Allow")).contains("MESSAGE");
				main.post(() -> fire(MSG, "changestatus", "registered"));
			} else if (method.equals("OPTIONS"))
				QualityMeter.answerReceived();
			else if (method.equals("MESSAGE") && code == 200 && !body.isEmpty()) {
				// createId is read here on the executor, and only the boolean crosses to the main
				// thread. Any 200 to a MESSAGE with a body is parsed as a group record, but only
				// the creation reply also fires groupid.
				boolean created = callId.equals(createId);
				main.post(() -> {
					String id = group(body);
					if (created)
						fire(MSG, "groupid", id);
				});
			} else if (method.equals("INVITE") && callId.equals(cid) && state == 1) {
				// Only responses to our current outgoing INVITE count here, and 180 is the only
				// provisional reply reported.
				if (code == 180)
					post("ringing");
				else if (code >= 200) {
					// The To header of a 2xx carries the callee's tag, which later in-dialog
					// requests must send.
					if (code < 300)
						peer = header(message, "To");
					// Every final response is ACKed with the INVITE's CSeq, whether it connects or
					// fails; for example, a 486 gives ACK, then end().
					dialog("ACK", inviteSeq, "", "");
					if (code < 300)
						connected();
					else
						end();
				}
			}
			return;
		}
		// For requests, the method is the text before the first space.
		String method = first.substring(0, first.indexOf(' '));
		// ACK gets no reply.
		if (method.equals("ACK"))
			return;
		boolean invited = method.equals("INVITE");
		// Only one call at a time: a second INVITE gets 486 and changes nothing.
		if (invited && state != 0) {
			respond(message, "486 Busy Here");
			return;
		}
		// Every other request is acknowledged first: INVITE with 180, everything else, including
		// BYE, CANCEL, MESSAGE and NOTIFY, with 200.
		respond(message, invited ? "180 Ringing" : "200 OK");
		if (invited) {
			// The dialog sides swap for an incoming call. peer is the caller's From, and me is
			// their To plus our tag, the same tag respond() adds to our replies.
			invite = message;
			cid = callId;
			num = from;
			peer = header(message, "From");
			me = header(message, "To") + ";tag=" + tag;
			state = 2;
			main.post(() -> {
				// If a screen is in front, the call screen opens directly; otherwise
				// ConfirmDialogue is started. Both get the caller's number.
				Intent i = AppForegroundTracker.isInForeground() ? new Intent(ctx, CallFrameGUIActivity.class).putExtra("from_dialer", "incoming")
						: new Intent(ctx, ConfirmDialogue.class).putExtra("Action", "IncomingCall");
				ctx.startActivity(i.putExtra("number", from).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			});
		} else if (callId.equals(cid) && state != 0 && (method.equals("BYE") || method.equals("CANCEL") && state == 2)) {
			// BYE ends any call with this Call-ID. CANCEL only ends a call still ringing in, which
			// also gets 487 on the original INVITE after the 200 to the CANCEL.
			if (method.equals("CANCEL"))
				respond(invite, "487 Request Terminated");
			end();
		} else if (method.equals("MESSAGE"))
			main.post(() -> store(from, group, body, true));
		else if (method.equals("NOTIFY") && "presence".equals(header(message, "Event"))) {
			// Limit 2 keeps semicolons inside the note. The status maps available 1, busy 2, away
			// 3, closed 4, and anything else 0, since indexOf gives -1. For example, away;on a
			// trip stores 3 and the note on a trip.
			String[] presence = body.split(";", 2);
			main.post(() -> {
				ContactManager.getInstance(ctx).setPresence(from, Arrays.asList("available", "busy", "away", "closed").indexOf(presence[0]) + 1, presence.length > 1 ? presence[1] : "");
				fire(MSG, "presence", from);
			});
		} else if (method.equals("NOTIFY"))
			main.post(() -> group(body));
	}

	/**
	 * Marks the call connected and sends an in-dialog OPTIONS every second, the first after one
	 * second. Each ping counts as sent, and each OPTIONS response counts as answered.
	 */
	private void connected() {
		state = 3;
		ping = executor.scheduleAtFixedRate(() -> {
			QualityMeter.requestSent();
			dialog("OPTIONS", ++cseq, "", "");
		}, 1, 1, TimeUnit.SECONDS);
		post("connected");
	}

	/**
	 * Returns to idle, stops the ping without interrupting one in progress, and broadcasts ended.
	 */
	private void end() {
		state = 0;
		if (ping != null)
			ping.cancel(false);
		post("ended");
	}

	// group record: id \n name \n members(;) \n memberRemovalFlag \n groupAccessFlag
	private String group(String body) {
		// Limit -1 keeps trailing empty fields. For example, g1, Team, a;b, 0 and 1 on five lines
		// saves group g1 named Team with members a;b and flags 0 and 1. It then broadcasts
		// group_record g1 and returns g1. Runs on the main thread.
		String[] record = body.split("\n", -1);
		ContactManager.getInstance(ctx).saveGroup(record[0], record[1], record[2], Integer.parseInt(record[3]), Integer.parseInt(record[4]));
		fire(MSG, "group_record", record[0]);
		return record[0];
	}

	/**
	 * Saves the message, then broadcasts message_stored with the group id for group messages,
	 * otherwise with the number.
	 */
	private void store(String number, String group, String text, boolean incoming) {
		ContactManager.getInstance(ctx).addMessage(number, group, text, incoming);
		fire(MSG, "message_stored", group != null ? group : number);
	}

	/**
	 * Call states (ringing, connected, ended) go out on the dialer action from the main thread.
	 */
	private void post(String callState) {
		main.post(() -> fire(CALL, "call_state", callState));
	}

	private void fire(String action, String key, String value) {
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(action).putExtra(key, value));
	}

	/**
	 * In-dialog request: reuses the current call's Call-ID, tags and target number.
	 */
	private void dialog(String method, int seq, String extra, String body) {
		request(method, num, me, peer, cid, seq, extra, body);
	}

	/**
	 * Standalone request with a new Call-ID and the next CSeq. REGISTER's request URI has no user
	 * part, just sip:host. Returns the Call-ID so replies can be matched.
	 */
	private String out(String method, String to, String extra, String body) {
		String callId = id();
		request(method, method.equals("REGISTER") ? null : to, self + ";tag=" + tag, "<sip:" + to + "@" + host + ">", callId, ++cseq, extra, body);
		return callId;
	}

	private void request(String method, String to, String from, String toHeader, String callId, int seq, String extra, String body) {
		// z9hG4bK is the RFC 3261 branch prefix; each request gets a fresh random branch.
		send(method + " sip:" + (to == null ? "" : to + "@") + host + " SIP/2.0\r\nVia: SIP/2.0/UDP " + local + ";branch=z9hG4bK" + id()
				+ "\r\nFrom: " + from + "\r\nTo: " + toHeader + "\r\nCall-ID: " + callId + "\r\nCSeq: " + seq + " " + method + "\r\n" + extra, body);
	}

	/**
	 * Copies Via, From, Call-ID and CSeq from the request so the switch can match the reply. To
	 * gets our tag unless it already has one.
	 */
	private void respond(String message, String status) {
		String to = header(message, "To");
		send("SIP/2.0 " + status + "\r\nVia: " + header(message, "Via") + "\r\nFrom: " + header(message, "From") + "\r\nTo: "
				+ (to.contains(";tag=") ? to : to + ";tag=" + tag) + "\r\nCall-ID: " + header(message, "Call-ID") + "\r\nCSeq: " + header(message, "CSeq") + "\r\n", "");
	}

	private void send(String head, String body) {
		// Content-Length counts UTF-8 bytes, not characters; a body of é gives 2. The empty line
		// ends the headers.
		byte[] bytes = (head + "Contact: <sip:" + user + "@" + local + ">\r\nContent-Length: " + body.getBytes(UTF_8).length + "\r\n\r\n" + body).getBytes(UTF_8);
		try {
			// The packet carries no address because the socket is connected to the switch.
			socket.send(new DatagramPacket(bytes, bytes.length));
		} catch (Exception e) {
		}
	}

	/**
	 * Matches name plus a colon case-insensitively on each header line; the first match wins and
	 * is trimmed. It stops at the blank line, so the body is never searched. For example, call-id:
	 * ab12 gives ab12 for Call-ID. Returns null when the header is absent.
	 */
	private static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			if (line.isEmpty())
				break;
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		}
		return null;
	}

	/**
	 * Takes the user part between sip: and the first @; <sip:1001@host>;tag=x gives 1001.
	 */
	private static String user(String address) {
		return address.substring(address.indexOf("sip:") + 4, address.indexOf('@'));
	}

	/**
	 * A random 64-bit value in hex, up to 16 digits, used for tags, Call-IDs and branches.
	 */
	private String id() {
		return Long.toHexString(random.nextLong());
	}
}
