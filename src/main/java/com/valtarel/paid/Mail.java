package com.valtarel.paid;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Plain-text e-mail sent over SMTP to a relay (e.g. the XGate or AxcessPoint satellite mail
 * apps, which listen on this device). Logs in with AUTH LOGIN when the relay offers it.
 */
public class Mail {
	private final String user, password, host;
	private final int port;
	private String[] to = new String[0];
	private String from = "", subject = "", body = "";

	public Mail(String user, String password, String host, String port) {
		this.user = user;
		this.password = password;
		this.host = host;
		this.port = Integer.parseInt(port);
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * @return true when the relay accepted the message for delivery
	 */
	public boolean send() throws IOException {
		if (to.length == 0 || from.length() == 0) return false;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 10000);
			socket.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			if (reply(in) != 220) return false;
			String ehlo = command(out, in, "EHLO localhost");
			if (!ehlo.startsWith("250")) return false;
			if (ehlo.contains("AUTH") && ehlo.contains("LOGIN")) {
				if (!command(out, in, "AUTH LOGIN").startsWith("334")) return false;
				if (!command(out, in, base64(user)).startsWith("334")) return false;
				if (!command(out, in, base64(password)).startsWith("235")) return false;
			}
			if (!command(out, in, "MAIL FROM:<" + from + ">").startsWith("250")) return false;
			for (String address : to) {
				// an address as written in the code may carry a trailing space
				if (!command(out, in, "RCPT TO:<" + address.trim() + ">").startsWith("25")) return false;
			}
			if (!command(out, in, "DATA").startsWith("354")) return false;
			StringBuilder message = new StringBuilder();
			message.append("From: ").append(from).append("\r\nTo: ").append(String.join(", ", to))
					.append("\r\nSubject: ").append(subject)
					.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
			for (String line : body.split("\r?\n", -1)) {
				// a line starting with a dot gets a second one (RFC 5321 transparency)
				message.append(line.startsWith(".") ? "." + line : line).append("\r\n");
			}
			message.append(".");
			boolean accepted = command(out, in, message.toString()).startsWith("250");
			command(out, in, "QUIT");
			return accepted;
		}
	}

	private static String base64(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	// sends one command, returns the whole (possibly multi-line) reply
	private static String command(OutputStream out, BufferedReader in, String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		StringBuilder reply = new StringBuilder();
		String l;
		do {
			l = in.readLine();
			if (l == null) break;
			reply.append(l).append('\n');
		} while (l.length() > 3 && l.charAt(3) == '-');
		return reply.toString();
	}

	private static int reply(BufferedReader in) throws IOException {
		String l;
		do {
			l = in.readLine();
			if (l == null) return -1;
		} while (l.length() > 3 && l.charAt(3) == '-');
		return Integer.parseInt(l.substring(0, 3));
	}
}
