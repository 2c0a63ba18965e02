/*
 * Every https connection in the JVM goes to a local server here. A path not ending in /me gets the
 * invalid-token error with status 400 even for a valid token, and /me always names "Test User",
 * unlike the Graph API, which serves other nodes and the user's real name.
 */
package com.facebook;

import com.sun.net.httpserver.HttpServer;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Facebook's side, a sign-in service that isn't rebuilt: the result that the
 * log-in screen returns to the activity, and Graph "me" served on 127.0.0.1 (the test's https
 * requests are handed to it), which answers the id of the user that a token was issued to.
 */
public final class FacebookStandIn {

	private static final Map<String, String> sUsers = new ConcurrentHashMap<>();
	private static HttpServer sGraph;

	public static synchronized void start() throws IOException {
		if (sGraph != null) {
			return;
		}
		sGraph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sGraph.createContext("/", exchange -> {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			String user = null;
			for (String pair : query.split("&")) {
				if (pair.startsWith("access_token=")) {
					user = sUsers.get(pair.substring("access_token=".length()));
				}
			}
			boolean me = exchange.getRequestURI().getPath().endsWith("/me") && user != null;
			byte[] body = (me ? "{\"id\":\"" + user + "\",\"name\":\"Test User\"}"
					: "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(me ? 200 : 400, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		sGraph.start();
		final int port = sGraph.getAddress().getPort();
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				URLConnection connection = new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
				// Android's connection ignores the SDK's chunked mode on a GET; the JDK's wants to write
				connection.setDoOutput(true);
				return connection;
			}
		});
	}

	/** What the log-in screen hands back when the user logs in: a new token issued to userId. */
	public static Intent loggedIn(String userId) {
		String token = "fb-token-" + System.nanoTime();
		sUsers.put(token, userId);
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000L),
				new Date(), AccessTokenSource.WEB_VIEW, Collections.<String>emptyList());
		Intent data = new Intent();
		data.putExtra("com.facebook.LoginActivity:Result", AuthorizationClient.Result.createTokenResult(null, accessToken));
		return data;
	}
}
