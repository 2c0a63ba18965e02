/*
 * Tests push registration through APISPush and APISPushTask, and reads back what the server stored
 * through sServer.pushTarget and sServer.opens. Each test makes a unique registration id with
 * nanoTime. Several tests compare sServer.requests() counts before and after a call. That shows
 * resending an unchanged id with unchanged attributes makes no request yet still reports 204,
 * while a change, or a removal in between, sends it again.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APISPushTest extends ServerTestBase {

	/**
	 * Builds an attribute map with one lang entry. Separate calls give equal maps, so assertEquals
	 * compares them by content.
	 */
	private static Map<String, Object> attr(String value) {
		Map<String, Object> attr = new HashMap<>();
		attr.put("lang", value);
		return attr;
	}

	@Test
	public void sendRegistrationIDStoresTheTargetAndSkipsAnUnchangedOne() throws Exception {
		String regid = "reg" + System.nanoTime();
		assertEquals(204, APISPush.sendRegistrationID(regid, attr("ja")).getResponseCode());
		assertEquals(attr("ja"), sServer.pushTarget(DS, APP, regid));

		// The request count before the repeat call; an unchanged id and attributes must leave it
		// the same.
		int requests = sServer.requests().size();
		assertEquals(204, APISPush.sendRegistrationID(regid, attr("ja")).getResponseCode());
		assertEquals(requests, sServer.requests().size());

		// A different lang value is a change, so this call reaches the server and replaces the
		// stored attributes.
		APISPush.sendRegistrationID(regid, attr("en"));
		assertEquals(attr("en"), sServer.pushTarget(DS, APP, regid));
	}

	@Test
	public void sendRegistrationIDTakesNullAttributes() throws Exception {
		String regid = "reg" + System.nanoTime();
		assertEquals(204, APISPush.sendRegistrationID(regid, null).getResponseCode());
		int requests = sServer.requests().size();
		// Null attributes count as unchanged too, so the repeat call is skipped just like a repeat
		// with a map.
		assertEquals(204, APISPush.sendRegistrationID(regid, null).getResponseCode());
		assertEquals(requests, sServer.requests().size());

		final APISResult[] seen = new APISResult[1];
		APISPushTask task = new APISPushTask() {
			@Override
			protected void onPostExecute(APISResult response, APISException exception) {
				seen[0] = response;
			}
		};
		// A new id makes the task really send, so its 204 comes from the server rather than from
		// the skip.
		task.sendRegistrationID("reg" + System.nanoTime(), null);
		finish(task);
		assertEquals(204, seen[0].getResponseCode());
	}

	@Test
	public void removeRegistrationIDRemovesTheTarget() throws Exception {
		String regid = "reg" + System.nanoTime();
		APISPush.sendRegistrationID(regid, attr("ja"));
		// Takes no id: it removes the registration that was last sent.
		assertEquals(204, APISPush.removeRegistrationID().getResponseCode());
		assertNull(sServer.pushTarget(DS, APP, regid));
		// removed here too, so the same registration is sent again
		APISPush.sendRegistrationID(regid, attr("ja"));
		assertEquals(attr("ja"), sServer.pushTarget(DS, APP, regid));
	}

	@Test
	public void sendOpenedRecordsTheOpen() throws Exception {
		String regid = "reg" + System.nanoTime();
		APISPush.sendRegistrationID(regid, attr("ja"));
		assertEquals(204, APISPush.sendOpened(4711).getResponseCode());
		List<Map<String, Object>> opens = sServer.opens();
		// The server's list of opens accumulates across tests, so the last entry is the one this
		// call made.
		Map<String, Object> open = opens.get(opens.size() - 1);
		assertEquals(4711, open.get("pushId"));
		assertEquals(regid, open.get("deviceId"));
		// The open is reported with the last registered id as deviceId and "gcm" as the device
		// type.
		assertEquals("gcm", open.get("deviceType"));
	}

	@Test
	public void taskSendsTheRegistrationAndReportsOnTheMainThread() throws Exception {
		String regid = "reg" + System.nanoTime();
		final APISResult[] seen = new APISResult[1];
		APISPushTask task = new APISPushTask() {
			@Override
			protected void onPostExecute(APISResult response, APISException exception) {
				seen[0] = response;
			}
		};
		task.sendRegistrationID(regid, attr("ja"));
		finish(task);
		assertEquals(204, seen[0].getResponseCode());
		assertEquals(attr("ja"), sServer.pushTarget(DS, APP, regid));
	}
}
