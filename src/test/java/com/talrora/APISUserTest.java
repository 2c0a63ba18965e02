/*
 * Tests user accounts through APISUser against the test server: registration, password and auto
 * login, profile reads, updates, deletion, logout and SNS login. The login state lives in
 * APISAuthorityBase's static user id and store token, which ServerTestBase clears before each
 * test. restart imitates an app restart by blanking that memory while keeping the shared
 * preferences, to show what auto login keeps. Server failures surface as APISException with the
 * status prepended to the message, and local checks use the library's own message constants.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APISUserTest extends ServerTestBase {

	/** Registers a new user with a custom field and returns its login id (password "pw1"). */
	static String registerUser() throws Exception {
		// nanoTime makes the login id unique, so a registration never conflicts with one from
		// another test.
		String loginId = "user" + System.nanoTime();
		Map<String, Object> data = new HashMap<>();
		data.put("city", "kyoto");
		APISUser.registUser(loginId, "pw1", loginId + "@example.com", data);
		return loginId;
	}

	/**
	 * Registers a fresh user and logs in with password pw1; autoLogin chooses whether the session
	 * is kept for a restart.
	 */
	static String loggedInUser(boolean autoLogin) throws Exception {
		String loginId = registerUser();
		APISUser.login(loginId, "pw1", autoLogin);
		return loginId;
	}

	/** What a restart of the app does to the library: its memory is gone, its preferences stay. */
	private static void restart() throws Exception {
		// The fields are set to "" rather than null, the same values the base class uses for a
		// logged-out state.
		for (String name : new String[] { "mUserId", "mStoreToken" }) {
			Field field = APISAuthorityBase.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, "");
		}
		// Re-initializing is the step that may read a kept session back from the preferences.
		APIS.initialize(DS, APP, "app-token", context());
	}

	private static Map<?, ?> own() throws Exception {
		return APISUser.getOwnInformation().getResponseData();
	}

	@Test
	public void registUserCreatesTheUserWithoutShowingThePassword() throws Exception {
		String loginId = "user" + System.nanoTime();
		APISResult result = APISUser.registUser(loginId, "pw1", "a@example.com", new HashMap<String, Object>());
		assertEquals(201, result.getResponseCode());
		assertEquals(loginId, result.getResponseData().get("login_id"));
		// The password field pw is never returned in the response.
		assertFalse(result.getResponseData().containsKey("pw"));
		assertTrue(result.getLocation().endsWith("/v1/usr/" + DS + "/" + APP + "/" + result.getResponseData().get("_id")));
	}

	@Test
	public void loginWithoutAutoLoginIsForgottenOnRestart() throws Exception {
		loggedInUser(false);
		assertTrue(APISUser.isLogined());
		restart();
		assertFalse(APISUser.isLogined());
	}

	@Test
	public void loginWithAutoLoginIsReadBackOnRestart() throws Exception {
		String loginId = loggedInUser(true);
		String token = APISAuthorityBase.getStoreToken();
		restart();
		// With auto login, the same store token is read back after the restart and still
		// identifies the user.
		assertEquals(token, APISAuthorityBase.getStoreToken());
		assertEquals(loginId, own().get("login_id"));
	}

	@Test
	public void autoLoginChecksTheSavedSession() throws Exception {
		loggedInUser(true);
		restart();
		// autoLogin checks the restored session with the server, which answers 200.
		assertEquals(200, APISUser.autoLogin().getResponseCode());
	}

	@Test
	public void autoLoginNeedsTheFlag() throws Exception {
		// The login here does not keep the session, so autoLogin refuses with
		// MSG_SETTING_NOT_AUTO_LOGIN.
		loggedInUser(false);
		try {
			APISUser.autoLogin();
			fail();
		} catch (APISException e) {
			assertEquals(APISException.MSG_SETTING_NOT_AUTO_LOGIN, e.getMessage());
		}
	}

	@Test
	public void getOwnInformationReadsTheLoggedInUser() throws Exception {
		String loginId = loggedInUser(false);
		assertEquals(loginId, own().get("login_id"));
		assertEquals("kyoto", own().get("city"));
	}

	@Test
	public void updateUserChangesFieldsAndPassword() throws Exception {
		String loginId = loggedInUser(false);
		Map<String, Object> data = new HashMap<>();
		data.put("city", "nara");
		APISUser.updateUser("pw2", "new@example.com", data);
		assertEquals("nara", own().get("city"));
		assertEquals("new@example.com", own().get("email"));
		// The new password pw2 is accepted for a fresh login.
		assertEquals(201, APISUser.login(loginId, "pw2", false).getResponseCode());
	}

	@Test
	public void deleteUserEmailDataRemovesTheEmail() throws Exception {
		loggedInUser(false);
		APISUser.deleteUserEmailData();
		assertFalse(own().containsKey("email"));
		// Only the email goes; the custom field city stays.
		assertEquals("kyoto", own().get("city"));
	}

	@Test
	public void deleteUserParameterRemovesTheKeys() throws Exception {
		loggedInUser(false);
		APISUser.deleteUserParameter(new String[] { "city" });
		assertFalse(own().containsKey("city"));
	}

	@Test
	public void deleteUserEndsTheUser() throws Exception {
		String loginId = loggedInUser(false);
		// Deletion also ends the local login, and the old credentials are refused with 401
		// afterwards.
		assertEquals(204, APISUser.deleteUser().getResponseCode());
		assertFalse(APISUser.isLogined());
		try {
			APISUser.login(loginId, "pw1", false);
			fail();
		} catch (APISException e) {
			assertEquals("401:" + APISException.MSG_UNAUTHORIZED, e.getMessage());
		}
	}

	@Test
	public void logoutEndsTheStoreToken() throws Exception {
		loggedInUser(false);
		String userId = APISAuthorityBase.getUserId();
		assertEquals(204, APISUser.logout().getResponseCode());
		assertFalse(APISUser.isLogined());
		try {
			// The old store token is refused with 401 once logout has ended it.
			APISUser.getUserInformation(userId);
			fail();
		} catch (APISException e) {
			assertEquals(401, e.getErrorContent().get("_status"));
		}
	}

	@Test
	public void loginViaSNSCreatesThenFindsTheUser() throws Exception {
		JSONObject authData = new JSONObject().put("id", "sns" + System.nanoTime());
		// The first SNS login with a new id creates the user (201) and logs in as them.
		APISResult first = APISUser.loginViaSNS("someprovider", authData, false);
		assertEquals(201, first.getResponseCode());
		String userId = APISAuthorityBase.getUserId();
		assertEquals(first.getResponseData().get("_id"), userId);
		// The same id finds the same user (200) but gets a new _token.
		APISResult again = APISUser.loginViaSNS("someprovider", authData, false);
		assertEquals(200, again.getResponseCode());
		assertEquals(userId, APISAuthorityBase.getUserId());
		assertNotEquals(first.getResponseData().get("_token"), again.getResponseData().get("_token"));
		assertTrue(APISUser.isLogined());
	}

	@Test
	public void errorsAreReportedAsAPISExceptions() throws Exception {
		try {
			// No user is logged in yet, so the message is MSG_NOT_LOGIN alone, without the status
			// prefix that server errors carry.
			APISUser.getOwnInformation();
			fail();
		} catch (APISException e) {
			assertEquals(APISException.MSG_NOT_LOGIN, e.getMessage());
		}
		String loginId = registerUser();
		try {
			// The login id is taken, so the server answers 409 even though the password differs.
			APISUser.registUser(loginId, "other", null, new HashMap<String, Object>());
			fail();
		} catch (APISException e) {
			assertEquals("409:" + APISException.MSG_CONFLICT, e.getMessage());
		}
		try {
			APISUser.login(loginId, "wrong", false);
			fail();
		} catch (APISException e) {
			assertEquals("401:" + APISException.MSG_UNAUTHORIZED, e.getMessage());
			// The error body keeps the server's own _message next to the library's message.
			assertEquals("Wrong login id or password.", e.getErrorContent().get("_message"));
		}
	}

	@Test
	public void taskLogsInAndReportsOnTheMainThread() throws Exception {
		String loginId = registerUser();
		final APISResult[] seen = new APISResult[1];
		APISUserTask task = new APISUserTask() {
			@Override
			protected void onPostExecute(APISResult result, APISException e) {
				seen[0] = result;
			}
		};
		task.login(loginId, "pw1", false);
		// finish waits for the login and runs onPostExecute, after which both the result and the
		// login state can be checked.
		finish(task);
		assertEquals(201, seen[0].getResponseCode());
		assertTrue(APISUser.isLogined());
	}
}
