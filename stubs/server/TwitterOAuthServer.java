/*
 * Stand-in for Twitter's OAuth 1.0a endpoints (a sign-in service that isn't rebuilt): request
 * token, authorize and access token, on 127.0.0.1. It issues its own tokens; the authorize page
 * approves at once for its one user and redirects to the callback with a verifier; the access
 * token answer gives that user's id and screen name.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TwitterOAuthServer {

	private static TwitterOAuthServer sInstance;

	private final HttpServer mServer;
	private final String mUserId = String.valueOf(System.nanoTime());
	/** request token to its callback, then (once authorized) to its verifier */
	private final Map<String, String> mCallbacks = new HashMap<>();
	private final Map<String, String> mVerifiers = new HashMap<>();

	/** Starts the server once on a free port of 127.0.0.1 and returns it. */
	public static synchronized TwitterOAuthServer start() throws IOException {
		if (sInstance == null) {
			sInstance = new TwitterOAuthServer();
		}
		return sInstance;
	}

	private TwitterOAuthServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/oauth/", this::handle);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The id of the user that this server logs in. */
	public String userId() {
		return mUserId;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> oauth = oauthParameters(ex.getRequestHeaders().getFirst("Authorization"));
		if (path.equals("/oauth/authorize")) {
			String token = String.valueOf(ex.getRequestURI().getQuery()).replaceFirst("^oauth_token=", "");
			String callback = mCallbacks.get(token);
			if (callback == null) {
				send(ex, 401, "Unknown request token.");
				return;
			}
			String verifier = UUID.randomUUID().toString();
			mVerifiers.put(token, verifier);
			ex.getResponseHeaders().set("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		}
		// Only the presence of these parameters is checked: the consumer key, signature, nonce and
		// timestamp are never validated, and the token secrets issued below are never stored.
		// Twitter, by contrast, rejects a request whose signature does not match or whose
		// timestamp is stale.
		for (String name : new String[] { "oauth_consumer_key", "oauth_signature", "oauth_nonce", "oauth_timestamp" }) {
			if (!oauth.containsKey(name)) {
				send(ex, 401, "Missing " + name + ".");
				return;
			}
		}
		if (path.equals("/oauth/request_token") && oauth.containsKey("oauth_callback")) {
			String token = "rt-" + UUID.randomUUID();
			mCallbacks.put(token, oauth.get("oauth_callback"));
			send(ex, 200, "oauth_token=" + token + "&oauth_token_secret=rts-" + UUID.randomUUID()
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token") && oauth.get("oauth_verifier") != null
				&& oauth.get("oauth_verifier").equals(mVerifiers.remove(oauth.get("oauth_token")))) {
			mCallbacks.remove(oauth.get("oauth_token"));
			send(ex, 200, "oauth_token=" + mUserId + "-" + UUID.randomUUID() + "&oauth_token_secret=ats-"
					+ UUID.randomUUID() + "&user_id=" + mUserId + "&screen_name=standin_user");
		} else {
			send(ex, 401, "Invalid request.");
		}
	}

	/** The parameters of an "OAuth k="v", ..." Authorization header. */
	private static Map<String, String> oauthParameters(String header) {
		Map<String, String> parameters = new HashMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2) {
					parameters.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
				}
			}
		}
		return parameters;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
