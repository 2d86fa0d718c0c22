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
	public static volatile boolean registered;
	public volatile boolean IM;
	private static SIPProvider instance;
	private static final String CALL = "com.elvalio.dialer.broadcastfromdialer", MSG = "com.elvalio.itelmobiledialer.messageintent",
			TEXT = "Content-Type: text/plain\r\n";
	private Handler main;
	private final Random random = new Random();
	private Context ctx;
	private ScheduledExecutorService ex;
	private ScheduledFuture<?> ping;
	private DatagramSocket socket;
	// the protocol state below is only touched on the executor thread
	private String host, user, self, local, tag, cid, me, peer, num, invite, createId;
	private int cseq, inviteSeq, state; // 0 idle, 1 calling out, 2 ringing in, 3 connected

	public static synchronized SIPProvider getInstance() {
		if (instance == null)
			instance = new SIPProvider();
		return instance;
	}

	public void start(Context c, String h, int port, String username, String password) {
		ctx = c.getApplicationContext();
		main = new Handler(Looper.getMainLooper());
		host = h;
		user = username;
		self = "<sip:" + username + "@" + h + ">";
		tag = id();
		ex = Executors.newSingleThreadScheduledExecutor();
		ex.execute(() -> {
			try {
				DatagramSocket s = socket = new DatagramSocket();
				s.connect(new InetSocketAddress(h, port));
				local = s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort();
				new Thread(() -> receive(s)).start();
				out("REGISTER", user, "Expires: 3600\r\n", "");
			} catch (Exception e) {
			}
		});
	}

	public void stop() {
		ex.execute(() -> {
			out("REGISTER", user, "Expires: 0\r\n", "");
			socket.close();
			registered = IM = false;
		});
		ex.shutdown();
	}

	public void call(String number) {
		ex.execute(() -> {
			num = number;
			cid = id();
			me = self + ";tag=" + tag;
			peer = "<sip:" + number + "@" + host + ">";
			inviteSeq = ++cseq;
			state = 1;
			dialog("INVITE", inviteSeq, "", "");
		});
	}

	public void answer() {
		ex.execute(() -> {
			if (state == 2) {
				respond(invite, "200 OK");
				connected();
			}
		});
	}

	public void hangup() {
		ex.execute(() -> {
			if (state == 3)
				dialog("BYE", ++cseq, "", "");
			else if (state == 1)
				dialog("CANCEL", inviteSeq, "", "");
			else if (state == 2)
				respond(invite, "486 Busy Here");
			end();
		});
	}

	public void sendDtmf(String digit) {
		ex.execute(() -> {
			if (state == 3)
				dialog("INFO", ++cseq, "Content-Type: application/dtmf-relay\r\n", "Signal=" + digit);
		});
	}

	public void sendMessage(String number, String text) {
		store(number, null, text, false);
		ex.execute(() -> out("MESSAGE", number, TEXT, text));
	}

	public void sendGroupMessage(String groupId, String text) {
		store(user, groupId, text, false);
		ex.execute(() -> out("MESSAGE", groupId, "X-Group: " + groupId + "\r\n" + TEXT, text));
	}

	public void publishPresence(String status, String note) {
		ex.execute(() -> out("PUBLISH", user, "Event: presence\r\n" + TEXT, status + ";" + note));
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

	private void groupOp(String op, String g, String body) {
		ex.execute(() -> {
			String c = out("MESSAGE", g == null ? "group" : g, "X-Group-Op: " + op + "\r\n" + (g == null ? "" : "X-Group: " + g + "\r\n") + TEXT, body);
			if (g == null)
				createId = c;
		});
	}

	private void receive(DatagramSocket s) {
		byte[] b = new byte[65536];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				s.receive(p);
				String m = new String(b, 0, p.getLength(), UTF_8);
				ex.execute(() -> handle(m));
			}
		} catch (Exception e) {
		}
	}

	private void handle(String m) {
		String first = m.substring(0, m.indexOf("\r\n")), c = header(m, "Call-ID"), from = user(header(m, "From")),
				group = header(m, "X-Group"), body = m.substring(m.indexOf("\r\n\r\n") + 4);
		if (first.startsWith("SIP/2.0 ")) {
			int code = Integer.parseInt(first.substring(8, 11));
			String method = header(m, "CSeq").split(" ")[1];
			if (method.equals("REGISTER") && code == 200) {
				registered = true;
				IM = String.valueOf(header(m, "Allow")).contains("MESSAGE");
				main.post(() -> fire(MSG, "changestatus", "registered"));
			} else if (method.equals("OPTIONS"))
				QualityMeter.answerReceived();
			else if (method.equals("MESSAGE") && code == 200 && !body.isEmpty()) {
				boolean created = c.equals(createId);
				main.post(() -> {
					String id = group(body);
					if (created)
						fire(MSG, "groupid", id);
				});
			} else if (method.equals("INVITE") && c.equals(cid) && state == 1) {
				if (code == 180)
					post("ringing");
				else if (code >= 200) {
					if (code < 300)
						peer = header(m, "To");
					dialog("ACK", inviteSeq, "", "");
					if (code < 300)
						connected();
					else
						end();
				}
			}
			return;
		}
		String method = first.substring(0, first.indexOf(' '));
		if (method.equals("ACK"))
			return;
		boolean invited = method.equals("INVITE");
		if (invited && state != 0) {
			respond(m, "486 Busy Here");
			return;
		}
		respond(m, invited ? "180 Ringing" : "200 OK");
		if (invited) {
			invite = m;
			cid = c;
			num = from;
			peer = header(m, "From");
			me = header(m, "To") + ";tag=" + tag;
			state = 2;
			main.post(() -> {
				Intent i = AppForegroundTracker.isInForeground() ? new Intent(ctx, CallFrameGUIActivity.class).putExtra("from_dialer", "incoming")
						: new Intent(ctx, ConfirmDialogue.class).putExtra("Action", "IncomingCall");
				ctx.startActivity(i.putExtra("number", from).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			});
		} else if (c.equals(cid) && state != 0 && (method.equals("BYE") || method.equals("CANCEL") && state == 2)) {
			if (method.equals("CANCEL"))
				respond(invite, "487 Request Terminated");
			end();
		} else if (method.equals("MESSAGE"))
			main.post(() -> store(from, group, body, true));
		else if (method.equals("NOTIFY") && "presence".equals(header(m, "Event"))) {
			String[] p = body.split(";", 2);
			main.post(() -> {
				ContactManager.getInstance(ctx).setPresence(from, Arrays.asList("available", "busy", "away", "closed").indexOf(p[0]) + 1, p.length > 1 ? p[1] : "");
				fire(MSG, "presence", from);
			});
		} else if (method.equals("NOTIFY"))
			main.post(() -> group(body));
	}

	private void connected() {
		state = 3;
		ping = ex.scheduleAtFixedRate(() -> {
			QualityMeter.requestSent();
			dialog("OPTIONS", ++cseq, "", "");
		}, 1, 1, TimeUnit.SECONDS);
		post("connected");
	}

	private void end() {
		state = 0;
		if (ping != null)
			ping.cancel(false);
		post("ended");
	}

	// group record: id \n name \n members(;) \n memberRemovalFlag \n groupAccessFlag
	private String group(String body) {
		String[] g = body.split("\n", -1);
		ContactManager.getInstance(ctx).saveGroup(g[0], g[1], g[2], Integer.parseInt(g[3]), Integer.parseInt(g[4]));
		fire(MSG, "group_record", g[0]);
		return g[0];
	}

	private void store(String number, String group, String text, boolean incoming) {
		ContactManager.getInstance(ctx).addMessage(number, group, text, incoming);
		fire(MSG, "message_stored", group != null ? group : number);
	}

	private void post(String callState) {
		main.post(() -> fire(CALL, "call_state", callState));
	}

	private void fire(String action, String key, String value) {
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(action).putExtra(key, value));
	}

	private void dialog(String method, int seq, String extra, String body) {
		request(method, num, me, peer, cid, seq, extra, body);
	}

	private String out(String method, String to, String extra, String body) {
		String c = id();
		request(method, method.equals("REGISTER") ? null : to, self + ";tag=" + tag, "<sip:" + to + "@" + host + ">", c, ++cseq, extra, body);
		return c;
	}

	private void request(String method, String to, String from, String toHeader, String callId, int seq, String extra, String body) {
		send(method + " sip:" + (to == null ? "" : to + "@") + host + " SIP/2.0\r\nVia: SIP/2.0/UDP " + local + ";branch=z9hG4bK" + id()
				+ "\r\nFrom: " + from + "\r\nTo: " + toHeader + "\r\nCall-ID: " + callId + "\r\nCSeq: " + seq + " " + method + "\r\n" + extra, body);
	}

	private void respond(String r, String status) {
		String to = header(r, "To");
		send("SIP/2.0 " + status + "\r\nVia: " + header(r, "Via") + "\r\nFrom: " + header(r, "From") + "\r\nTo: "
				+ (to.contains(";tag=") ? to : to + ";tag=" + tag) + "\r\nCall-ID: " + header(r, "Call-ID") + "\r\nCSeq: " + header(r, "CSeq") + "\r\n", "");
	}

	private void send(String head, String body) {
		byte[] b = (head + "Contact: <sip:" + user + "@" + local + ">\r\nContent-Length: " + body.getBytes(UTF_8).length + "\r\n\r\n" + body).getBytes(UTF_8);
		try {
			socket.send(new DatagramPacket(b, b.length));
		} catch (Exception e) {
		}
	}

	private static String header(String m, String name) {
		for (String l : m.split("\r\n")) {
			if (l.isEmpty())
				break;
			if (l.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return l.substring(name.length() + 1).trim();
		}
		return null;
	}

	private static String user(String h) {
		return h.substring(h.indexOf("sip:") + 4, h.indexOf('@'));
	}

	private String id() {
		return Long.toHexString(random.nextLong());
	}
}
