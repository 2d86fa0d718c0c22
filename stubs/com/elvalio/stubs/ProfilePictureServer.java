// Stands in for the billing server's profile picture handler: an HTTP server on 127.0.0.1 that
// takes the multipart upload and keeps username, password and the file bytes for tests to read.
package com.elvalio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class ProfilePictureServer {
	public volatile String username, password;
	public volatile byte[] file;
	private HttpServer server;

	public ProfilePictureServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0)
					continue;
				String head = part.substring(0, h);
				byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				if (head.contains("filename="))
					file = value;
				else if (head.contains("name=\"username\""))
					username = new String(value, StandardCharsets.UTF_8);
				else if (head.contains("name=\"password\""))
					password = new String(value, StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		return this;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/billing/profilePictureHandler.do";
	}

	public void close() {
		server.stop(0);
	}
}
