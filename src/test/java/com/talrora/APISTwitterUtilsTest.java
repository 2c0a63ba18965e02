/*
 * Tests the Twitter login in APISTwitterUtils against a local OAuth server, whose address is
 * passed to the library through a system property. Login reports asynchronously through a
 * GenericCallback that records the result and error, and the tests poll for them with waitFor. The
 * interactive test follows the real flow: a dialog with a WebView loads the authorize page; the
 * test fetches that page, takes its redirect and hands it to the WebView client, then checks the
 * user stored by the library. Reflection reaches static state that has no accessor.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.TwitterOAuthServer;

@RunWith(RobolectricTestRunner.class)
public class APISTwitterUtilsTest extends ServerTestBase {

	/**
	 * The local OAuth server, started once for the class.
	 */
	private static TwitterOAuthServer sTwitter;
	/**
	 * One-slot arrays let the callback publish what it received; a test waits until either slot is
	 * set.
	 */
	private final APISResult[] mResult = new APISResult[1];
	private final APISException[] mError = new APISException[1];

	private final GenericCallback mCallback = new GenericCallback() {
		@Override
		public void done(APISResult result, APISException error) {
			mResult[0] = result;
			mError[0] = error;
		}
	};

	@BeforeClass
	public static void startTwitter() throws Exception {
		sTwitter = TwitterOAuthServer.start();
		// This property is how the library is pointed at the local OAuth server.
		System.setProperty("talrora.twitter.url", sTwitter.url());
	}

	@Before
	public void initializeTwitter() {
		// Runs after ServerTestBase's @Before, so APIS already has its context when this call
		// needs it.
		APISTwitterUtils.initialize("consumer-key", "consumer-secret");
	}

	@Test
	public void initializeBeforeAPISThrows() throws Exception {
		// Clears APIS.applicationContext by reflection to imitate a missing APIS.initialize; the
		// finally block restores it for later tests.
		Field context = APIS.class.getDeclaredField("applicationContext");
		context.setAccessible(true);
		Object saved = context.get(null);
		context.set(null, null);
		try {
			APISTwitterUtils.initialize("k", "s");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("APIS is not yet initialized.", e.getMessage());
		} finally {
			context.set(null, saved);
		}
	}

	@Test
	public void logInWithInjectedTokensLogsInToTalrora() throws Exception {
		// Tokens are passed in directly, so no dialog is shown; the callback arrives later, hence
		// waitFor.
		APISTwitterUtils.logIn("tw" + System.nanoTime(), "someone", "token", "secret", false, mCallback);
		waitFor(() -> mResult[0] != null || mError[0] != null);
		assertEquals(201, mResult[0].getResponseCode());
		assertTrue(APISUser.isLogined());
	}

	@Test
	public void interactiveLogInThroughTheDialogLogsIn() throws Exception {
		// The interactive login needs a running Activity to show its dialog on.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		APISTwitterUtils.logIn(activity, false, mCallback);
		WebView webView = waitForAuthorizeDialog();

		// the user approves: the authorize page redirects to the callback, which the dialog catches
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// With redirects turned off, the 302 and its Location header can be read directly.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// Returning true shows the dialog's client took the callback URL itself instead of letting
		// the WebView load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));

		waitFor(() -> mResult[0] != null || mError[0] != null);
		assertNull(mError[0]);
		assertTrue(APISUser.isLogined());
		Map<?, ?> twitter = (Map<?, ?>) ((Map<?, ?>) APISUser.getOwnInformation().getResponseData().get("authData")).get("twitter");
		assertEquals(sTwitter.userId(), twitter.get("id"));
		assertEquals("standin_user", twitter.get("screen_name"));
		assertEquals("consumer-key", twitter.get("consumer_key"));

		// logging out of Talrora forgets the Twitter tokens too
		APISTwitter apisTwitter = twitter();
		// The stored token begins with the OAuth server's user id, which ties it to the login just
		// made.
		assertTrue(apisTwitter.getAuthToken().startsWith(sTwitter.userId()));
		APISUser.logout();
		// A null token after logout shows the Twitter session is cleared along with the library's
		// own session.
		assertNull(apisTwitter.getAuthToken());
	}

	@Test
	public void closingTheDialogCancelsAndCallsBack() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		APISTwitterUtils.logIn(activity, false, mCallback);
		waitForAuthorizeDialog();
		// Cancelling the dialog must end the login with an error through the callback, not a
		// result.
		ShadowDialog.getLatestDialog().cancel();
		// Runs the cancel handling queued on the main looper before checking its effects.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(mResult[0]);
		assertNotNull(mError[0]);
		assertFalse(APISUser.isLogined());
	}

	/**
	 * Reads the private static twitter field of APISTwitterUtils, which holds the tokens of the
	 * last login.
	 */
	private static APISTwitter twitter() throws Exception {
		Field field = APISTwitterUtils.class.getDeclaredField("twitter");
		field.setAccessible(true);
		return (APISTwitter) field.get(null);
	}

	/**
	 * Waits until a dialog is showing, then checks that its WebView loaded this server's authorize
	 * URL with an oauth_token.
	 */
	private static WebView waitForAuthorizeDialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = find(dialog.getWindow().getDecorView());
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(sTwitter.url() + "/oauth/authorize?oauth_token="));
		return webView;
	}

	/**
	 * Depth-first search of the view tree; returns the first WebView found, or null when there is
	 * none.
	 */
	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
