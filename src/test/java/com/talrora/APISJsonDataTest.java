/*
 * Exercises the JSON data calls of APISJsonData against the test server that ServerTestBase
 * starts. Each test works in its own collection name, so stored objects never collide across
 * tests. Tests create, replace, patch, query and delete objects, then read them back through
 * getJsonData to check what the server kept. Task tests start an APISJsonDataTask and call finish
 * to wait for its background work and drain the main looper, then inspect what onPostExecute
 * recorded. Error tests check that failures surface as APISException, whose message joins the HTTP
 * status and the server's text.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APISJsonDataTest extends ServerTestBase {

	/**
	 * Builds a map from alternating key and value arguments; data("a", 1, "b", 2) gives {a=1, b=2}
	 * and data() gives an empty map. A repeated key keeps the later value. An odd argument count
	 * fails with ArrayIndexOutOfBoundsException, and a non-String key fails the cast.
	 */
	private static Map<String, Object> data(Object... pairs) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * nanoTime gives every call a new name, so tests that share the long-lived server never see
	 * each other's objects.
	 */
	private static String collection() {
		return "c" + System.nanoTime();
	}

	@Test
	public void registerCreatesTheObjectUnderItsName() throws Exception {
		String c = collection();
		APISResult result = APISJsonData.registJsonData(c, "a1", data("name", "apple"));
		assertEquals(201, result.getResponseCode());
		// The Location header names the created object as datastore, application, collection and
		// id under /v1/dat/.
		assertTrue(result.getLocation().endsWith("/v1/dat/" + DS + "/" + APP + "/" + c + "/a1"));
		assertEquals("apple", APISJsonData.getJsonData(c, "a1").getResponseData().get("name"));
	}

	@Test
	public void putCreatesThenReplaces() throws Exception {
		String c = collection();
		assertEquals(201, APISJsonData.putJsonData(c, "p", data("a", 1, "b", 2)).getResponseCode());
		// The second put answers 200 rather than 201, and b is missing afterwards, which shows a
		// put replaces the whole object instead of merging into it.
		assertEquals(200, APISJsonData.putJsonData(c, "p", data("a", 3)).getResponseCode());
		Map<?, ?> got = APISJsonData.getJsonData(c, "p").getResponseData();
		assertEquals(3, got.get("a"));
		assertFalse(got.containsKey("b"));
	}

	@Test
	public void updateChangesOnlyTheGivenFields() throws Exception {
		String c = collection();
		APISJsonData.registJsonData(c, "u", data("a", 1, "b", 2));
		// Unlike putJsonData, this changes b to 5 and leaves a at 1.
		APISJsonData.updateJsonData(c, "u", data("b", 5));
		Map<?, ?> got = APISJsonData.getJsonData(c, "u").getResponseData();
		assertEquals(1, got.get("a"));
		assertEquals(5, got.get("b"));
	}

	@Test
	public void selectReturnsTheMatchingObjects() throws Exception {
		String c = collection();
		APISJsonData.registJsonData(c, "x", data("kind", "red", "n", 1));
		APISJsonData.registJsonData(c, "y", data("kind", "blue", "n", 2));
		APISQueryCondition condition = new APISQueryCondition();
		condition.equal("kind", "blue");
		// Matches come back as a list under _objs, and each object carries its id under _id.
		List<?> objs = (List<?>) APISJsonData.selectJsonData(c, condition).getResponseData().get("_objs");
		assertEquals(1, objs.size());
		assertEquals("y", ((Map<?, ?>) objs.get(0)).get("_id"));
	}

	@Test
	public void deleteObjectRemovesIt() throws Exception {
		String c = collection();
		APISJsonData.registJsonData(c, "d", data("a", 1));
		assertEquals(204, APISJsonData.deleteJsonData(c, "d").getResponseCode());
		assertNotFound(c, "d");
	}

	@Test
	public void deleteFieldRemovesOnlyThatField() throws Exception {
		String c = collection();
		APISJsonData.registJsonData(c, "f", data("a", 1, "b", 2));
		// The three-argument form removes the single field b and answers 204, while the object
		// itself stays.
		assertEquals(204, APISJsonData.deleteJsonData(c, "f", "b").getResponseCode());
		Map<?, ?> got = APISJsonData.getJsonData(c, "f").getResponseData();
		assertEquals(1, got.get("a"));
		assertFalse(got.containsKey("b"));
	}

	@Test
	public void deleteByConditionRemovesTheMatchingObjects() throws Exception {
		String c = collection();
		APISJsonData.registJsonData(c, "keep", data("n", 1));
		APISJsonData.registJsonData(c, "drop", data("n", 9));
		APISQueryCondition condition = new APISQueryCondition();
		condition.greaterThan("n", 5);
		assertEquals(204, APISJsonData.deleteJsonData(c, condition).getResponseCode());
		assertNotFound(c, "drop");
		assertEquals(1, APISJsonData.getJsonData(c, "keep").getResponseData().get("n"));
	}

	@Test
	public void taskDeliversTheResultOnTheMainThread() throws Exception {
		String c = collection();
		APISJsonData.registJsonData(c, "t", data("a", "b"));
		// The slots hold the result, the exception, and whether the callback ran on the main
		// looper; an array lets the anonymous class write to them.
		final Object[] seen = new Object[3];
		APISJsonDataTask task = new APISJsonDataTask() {
			@Override
			protected void onPostExecute(APISResult result, APISException e) {
				seen[0] = result;
				seen[1] = e;
				seen[2] = Looper.myLooper() == Looper.getMainLooper();
			}
		};
		task.getJsonData(c, "t");
		// onPostExecute is posted to the main looper, so these assertions are only valid after
		// finish has drained it.
		finish(task);
		assertEquals("b", ((APISResult) seen[0]).getResponseData().get("a"));
		assertEquals(null, seen[1]);
		assertEquals(true, seen[2]);
	}

	@Test
	public void taskHandsErrorsToOnPostExecute() throws Exception {
		final APISException[] seen = new APISException[1];
		APISJsonDataTask task = new APISJsonDataTask() {
			@Override
			protected void onPostExecute(APISResult result, APISException e) {
				seen[0] = e;
			}
		};
		// The object does not exist, so the server answers 404, and the exception is handed to
		// onPostExecute instead of being thrown from this call.
		task.deleteJsonData(collection(), "missing", "field");
		finish(task);
		assertEquals("404:No targets found.", seen[0].getMessage());
	}

	@Test
	public void taskFieldDeleteWithANullFieldKeepsTheObject() throws Exception {
		String c = collection();
		APISJsonData.registJsonData(c, "k", data("a", 1));
		APISJsonDataTask task = new APISJsonDataTask() {
			@Override
			protected void onPostExecute(APISResult result, APISException e) {
			}
		};
		// A null field name must not turn into a delete of the whole object; the read below still
		// finds a = 1.
		task.deleteJsonData(c, "k", null);
		finish(task);
		assertEquals(1, APISJsonData.getJsonData(c, "k").getResponseData().get("a"));
	}

	@Test
	public void errorsBecomeAPISExceptionsWithTheErrorBody() throws Exception {
		String c = collection();
		assertNotFound(c, "nothing");
		APISJsonData.registJsonData(c, "dup", data());
		try {
			// A second register under the same id is refused with 409 instead of overwriting the
			// object.
			APISJsonData.registJsonData(c, "dup", data());
			fail();
		} catch (APISException e) {
			assertEquals("409:Duplicate content for create or update.", e.getMessage());
		}
		APISQueryCondition bad = new APISQueryCondition();
		// A value containing a semicolon is refused by the server with 400.
		bad.equal("a", "x;y");
		try {
			APISJsonData.selectJsonData(c, bad);
			fail();
		} catch (APISException e) {
			assertEquals("400:Requested content or query format is invalid.", e.getMessage());
		}
	}

	@Test
	public void callsBeforeInitializeAreRefused() throws Exception {
		// Clears the static mbInitialize flag by reflection so the library looks uninitialized.
		// The finally block sets it back so later tests in the same JVM still work.
		Field flag = APISBase.class.getDeclaredField("mbInitialize");
		flag.setAccessible(true);
		flag.setBoolean(null, false);
		try {
			APISJsonData.getJsonData(collection(), "x");
			fail();
		} catch (APISException e) {
			assertEquals(APISException.MSG_INITIALIZE_ERROR, e.getMessage());
		} finally {
			flag.setBoolean(null, true);
		}
	}

	/**
	 * Asserts that a read fails with 404 and that the exception carries the parsed error body,
	 * whose _status is the number 404.
	 */
	static void assertNotFound(String c, String id) {
		try {
			APISJsonData.getJsonData(c, id);
			fail();
		} catch (APISException e) {
			assertEquals("404:No targets found.", e.getMessage());
			assertNotNull(e.getErrorContent());
			assertEquals(404, e.getErrorContent().get("_status"));
		}
	}
}
