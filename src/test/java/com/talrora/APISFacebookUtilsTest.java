/*
 * Robolectric tests for APISFacebookUtils, extending ServerTestBase. Before each test,
 * FacebookStandIn is started and the library is initialized with a fixed app ID. Each test then
 * drives a login either with an existing Facebook token or through the interactive flow. In the
 * interactive flow the test catches the login activity the session starts and completes it through
 * finishAuthentication. Results land in one-element arrays written by the shared callback, which
 * the tests poll with waitFor.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.facebook.SessionState;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class APISFacebookUtilsTest extends ServerTestBase {

	/**
	 * One-element arrays let the callback write results that the waitFor lambdas and the
	 * assertions then read.
	 */
	private final APISResult[] mResult = new APISResult[1];
	private final APISException[] mError = new APISException[1];
	private final boolean[] mOnMainThread = new boolean[1];

	private final GenericCallback mCallback = new GenericCallback() {
		@Override
		public void done(APISResult result, APISException error) {
			mResult[0] = result;
			mError[0] = error;
			// Recorded so a test can assert that the callback ran on the main looper.
			mOnMainThread[0] = Looper.myLooper() == Looper.getMainLooper();
		}
	};

	@Before
	public void startFacebook() throws Exception {
		FacebookStandIn.start();
		APISFacebookUtils.initialize("1234567890");
	}

	private static void setMetaData(Bundle metaData) throws Exception {
		// Edits the package's application info in place, so initialize() reads the given bundle as
		// the manifest meta-data.
		ApplicationInfo info = shadowOf(context().getPackageManager())
				.getInternalMutablePackageInfo(context().getPackageName()).applicationInfo;
		info.metaData = metaData;
	}

	@Test
	public void initializeReadsTheAppIdFromTheManifest() throws Exception {
		Bundle metaData = new Bundle();
		metaData.putString("com.facebook.sdk.ApplicationId", "987654321");
		setMetaData(metaData);
		APISFacebookUtils.initialize();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		APISFacebookUtils.logIn(activity, false, mCallback);
		// The app ID can only be read once a session exists and is opening, so the test waits for
		// that state first.
		waitFor(() -> APISFacebookUtils.getSession() != null && APISFacebookUtils.getSession().getState() == SessionState.OPENING);
		assertEquals("987654321", APISFacebookUtils.getSession().getApplicationId());

		// With no app ID in the meta-data, initialize must throw, and the message must name the
		// missing key.
		setMetaData(new Bundle());
		try {
			APISFacebookUtils.initialize();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("com.facebook.sdk.ApplicationId"));
		}
	}

	@Test
	public void logInWithTokenLogsInToTalrora() throws Exception {
		// nanoTime gives each run a new Facebook ID, so the login creates a new user and 201 is
		// expected.
		APISFacebookUtils.logIn("fb" + System.nanoTime(), "token", new Date(), false, mCallback);
		waitFor(() -> mResult[0] != null || mError[0] != null);
		assertEquals(201, mResult[0].getResponseCode());
		assertTrue(mOnMainThread[0]);
		assertTrue(APISUser.isLogined());
	}

	@Test
	public void interactiveLogInFinishedFromOnActivityResultLogsIn() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		APISFacebookUtils.logIn(activity, false, mCallback);
		ShadowActivity.IntentForResult screen = waitForLogInScreen(activity);
		// With no request code given, logIn uses the SDK default.
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, screen.requestCode);

		String facebookId = "fb" + System.nanoTime();
		// Feeds the login screen's result back the way the host activity's onActivityResult would.
		APISFacebookUtils.finishAuthentication(screen.requestCode, Activity.RESULT_OK, FacebookStandIn.loggedIn(facebookId));
		waitFor(() -> mResult[0] != null || mError[0] != null);
		assertNull(mError[0]);
		assertEquals(201, mResult[0].getResponseCode());
		assertTrue(APISFacebookUtils.getSession().isOpened());
		// The stored user ID must equal the _id of the user object the server returned.
		assertEquals(mResult[0].getResponseData().get("_id"), APISAuthorityBase.getUserId());

		// logging out of Talrora logs out of Facebook too
		APISUser.logout();
		assertTrue(APISFacebookUtils.getSession().isClosed());
	}

	@Test
	public void cancelledLogInCallsBackWithAnError() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The custom request code 4321 must reach startActivityForResult unchanged.
		APISFacebookUtils.logIn(activity, 4321, false, mCallback);
		ShadowActivity.IntentForResult screen = waitForLogInScreen(activity);
		assertEquals(4321, screen.requestCode);
		// A cancelled result must close the session and report an error, never a result.
		APISFacebookUtils.finishAuthentication(screen.requestCode, Activity.RESULT_CANCELED, null);
		waitFor(() -> mError[0] != null);
		assertTrue(APISFacebookUtils.getSession().isClosed());
		assertNull(mResult[0]);
	}

	@Test
	public void callsBeforeInitializeThrow() throws Exception {
		// Clears the context stored in APIS through reflection so the library looks uninitialized;
		// the finally block restores it so later tests are unaffected.
		Field context = APIS.class.getDeclaredField("applicationContext");
		context.setAccessible(true);
		Object saved = context.get(null);
		context.set(null, null);
		try {
			APISFacebookUtils.initialize("1");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("APIS is not yet initialized.", e.getMessage());
		} finally {
			context.set(null, saved);
		}
	}

	private static ShadowActivity.IntentForResult waitForLogInScreen(Activity activity) throws Exception {
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// The lambda keeps the first intent once seen, because getNextStartedActivityForResult
		// removes each intent it returns.
		waitFor(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		Intent intent = started[0].intent;
		assertNotNull(intent.getComponent());
		assertEquals("com.facebook.LoginActivity", intent.getComponent().getClassName());
		return started[0];
	}
}
