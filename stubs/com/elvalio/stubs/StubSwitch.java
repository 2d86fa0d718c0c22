// Stands in for the operator's SIP switch (SIP over UDP on 127.0.0.1); used by tests, never by the app.
package com.elvalio.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Loopback SIP switch: registers users, answers calls, relays messages, keeps groups, forwards presence. */
public class StubSwitch implements Runnable {
	/** First line of every packet received, then its body when it has one. */
	public final List<String> received = new CopyOnWriteArrayList<>();
	/** false: OPTIONS pings go unanswered. */
	public volatile boolean answerOptions = true;
	private static final String TEXT = "Content-Type: text/plain\r\n";
	private final Map<String, SocketAddress> users = new ConcurrentHashMap<>();
	private final Map<String, List<String>> groups = new HashMap<>();
	private final Map<String, String> names = new HashMap<>();
	private DatagramSocket socket;
	private int seq;
	private String[] call; // Call-ID, switch side, user side, user
	private SocketAddress callAddr;

	public void start() throws IOException {
		bind();
		new Thread(this).start();
	}

	/** Takes the port but answers nothing until run. */
	public void bind() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	public void run() {
		byte[] b = new byte[65536];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				socket.receive(p);
				try {
					handle(new String(b, 0, p.getLength(), UTF_8), p.getSocketAddress());
				} catch (RuntimeException e) {
				}
			}
		} catch (IOException e) {
		}
	}

	public synchronized void callUser(String user, String fromNumber) throws IOException {
		call = new String[] { "sw" + ++seq, "<sip:" + fromNumber + "@127.0.0.1>;tag=sw", "<sip:" + user + "@127.0.0.1>", user };
		callAddr = users.get(user);
		request(callAddr, "INVITE", user, call[1], call[2], call[0], "", "");
	}

	/** Ends the current call from the switch side (BYE). */
	public synchronized void hangup() throws IOException {
		request(callAddr, "BYE", call[3], call[1], call[2], call[0], "", "");
	}

	public synchronized void sendMessage(String user, String from, String text) throws IOException {
		req(user, "MESSAGE", from, TEXT, text);
	}

	private synchronized void handle(String m, SocketAddress a) throws IOException {
		String first = m.substring(0, m.indexOf("\r\n")), body = m.substring(m.indexOf("\r\n\r\n") + 4), from = user(h(m, "From")),
				op = h(m, "X-Group-Op"), g = h(m, "X-Group"), method = first.split(" ")[0], r = "";
		received.add(first);
		if (!body.isEmpty())
			received.add(body);
		if (first.equals("SIP/2.0 200 OK") && h(m, "CSeq").endsWith("INVITE"))
			request(a, "ACK", call[3], call[1], h(m, "To"), call[0], "", "");
		if (method.equals("SIP/2.0") || method.equals("ACK") || method.equals("OPTIONS") && !answerOptions)
			return;
		if (method.equals("REGISTER")) {
			if ("0".equals(h(m, "Expires")))
				users.remove(from);
			else
				users.put(from, a);
		} else if (method.equals("INVITE")) {
			reply(m, a, "180 Ringing", "", "");
			call = new String[] { h(m, "Call-ID"), h(m, "To") + ";tag=sw", h(m, "From"), from };
			callAddr = a;
		} else if (op != null)
			r = group(op, g, from, body);
		else if (method.equals("MESSAGE")) {
			for (String u : g == null ? List.of(user(h(m, "To"))) : groups.get(g))
				if (!u.equals(from))
					req(u, "MESSAGE", from, (g == null ? "" : "X-Group: " + g + "\r\n") + TEXT, body);
		} else if (method.equals("PUBLISH")) {
			for (String u : users.keySet())
				if (!u.equals(from))
					req(u, "NOTIFY", from, "Event: presence\r\n" + TEXT, body);
		}
		reply(m, a, "200 OK", method.equals("REGISTER") ? "Allow: INVITE, ACK, BYE, CANCEL, OPTIONS, INFO, MESSAGE, PUBLISH, NOTIFY\r\n" : "", r);
	}

	// create: "name\nmembers", add/remove: members (";"), rename: name, leave: ""; answers and notifies the group record
	private String group(String op, String g, String from, String body) throws IOException {
		if (op.equals("create")) {
			String[] p = body.split("\n", 2);
			g = "g" + ++seq;
			names.put(g, p[0]);
			groups.put(g, new ArrayList<>(List.of(from)));
			body = p[1];
			op = "add";
		}
		List<String> list = groups.get(g), given = Arrays.asList(body.split(";"));
		Set<String> to = new LinkedHashSet<>(list);
		if (op.equals("add"))
			for (String u : given)
				if (!list.contains(u))
					list.add(u);
		if (op.equals("remove"))
			list.removeAll(given);
		if (op.equals("rename"))
			names.put(g, body);
		if (op.equals("leave"))
			list.remove(from);
		to.addAll(list);
		for (String u : to)
			if (!u.equals(from))
				req(u, "NOTIFY", from, "Event: group\r\n" + TEXT, record(g, u));
		return record(g, from);
	}

	// id \n name \n members \n may remove members (the first member) \n is a member
	private String record(String g, String u) {
		List<String> l = groups.get(g);
		return g + "\n" + names.get(g) + "\n" + String.join(";", l) + "\n" + (l.indexOf(u) == 0 ? 1 : 0) + "\n" + (l.contains(u) ? 1 : 0);
	}

	private void req(String to, String method, String from, String extra, String body) throws IOException {
		request(users.get(to), method, to, "<sip:" + from + "@127.0.0.1>;tag=sw", "<sip:" + to + "@127.0.0.1>", "sw" + ++seq, extra, body);
	}

	private void request(SocketAddress a, String method, String user, String from, String to, String cid, String extra, String body) throws IOException {
		send(a, method + " sip:" + user + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + getPort() + ";branch=z9hG4bK" + ++seq + "\r\nFrom: " + from
				+ "\r\nTo: " + to + "\r\nCall-ID: " + cid + "\r\nCSeq: " + seq + " " + method + "\r\n" + extra, body);
	}

	private void reply(String m, SocketAddress a, String status, String extra, String body) throws IOException {
		String to = h(m, "To");
		send(a, "SIP/2.0 " + status + "\r\nVia: " + h(m, "Via") + "\r\nFrom: " + h(m, "From") + "\r\nTo: " + (to.contains(";tag=") ? to : to + ";tag=sw")
				+ "\r\nCall-ID: " + h(m, "Call-ID") + "\r\nCSeq: " + h(m, "CSeq") + "\r\n" + extra, body);
	}

	private void send(SocketAddress a, String head, String body) throws IOException {
		byte[] b = (head + "Content-Length: " + body.getBytes(UTF_8).length + "\r\n\r\n" + body).getBytes(UTF_8);
		if (a != null)
			socket.send(new DatagramPacket(b, b.length, a));
	}

	private static String h(String m, String name) {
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
}
