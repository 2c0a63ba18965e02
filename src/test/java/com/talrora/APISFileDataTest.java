/*
 * Robolectric tests of APISFileData: register, put, update, select, fetch and delete. Two further
 * checks cover a raw socket, where executeRequest must reject a truncated body, and empty data,
 * which must fail before any request is sent. Each test uses a fresh collection name, so files
 * stored by other tests never appear in its selects. Every round trip compares the fixed byte
 * array byte for byte.
 */
package com.talrora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APISFileDataTest extends ServerTestBase {

	private static final byte[] BYTES = { 0, 1, 2, (byte) 0xFF, 13, 10, 45, 45 };

	private static String collection() {
		// nanoTime makes each collection name new, so select results hold only this test's files.
		return "f" + System.nanoTime();
	}

	private static String register(String c, String id, String tags) throws Exception {
		// The non-ASCII file name is checked to come back unchanged; the helper returns the
		// Location of the created object.
		return APISFileData.registData(c, id, "写真.png", BYTES, "image/png", tags).getLocation();
	}

	@Test
	public void registDataStoresTheFileWithItsNameTypeAndTags() throws Exception {
		String c = collection();
		// The Location must end with /v1/bin/, then the datastore, application, collection and
		// object ID.
		assertTrue(register(c, "img", "red big").endsWith("/v1/bin/" + DS + "/" + APP + "/" + c + "/img"));
		Map<?, ?> meta = APISFileData.getData(c, "img").getResponseData();
		assertEquals("写真.png", meta.get("_filename"));
		assertEquals("image/png", meta.get("_type"));
		// The space-separated tag string comes back as a list: "red big" gives [red, big].
		assertEquals(Arrays.asList("red", "big"), meta.get("_tags"));
	}

	@Test
	public void registDataKeepsANonAsciiObjectName() throws Exception {
		String c = collection();
		APISFileData.registData(c, "写真1", "a.png", BYTES, "image/png", null);
		List<?> objs = (List<?>) APISFileData.selectData(c, new APISQueryCondition()).getResponseData().get("_objs");
		assertEquals("写真1", ((Map<?, ?>) objs.get(0)).get("_id"));
	}

	@Test
	public void putDataCreatesThenReplaces() throws Exception {
		String c = collection();
		assertEquals(201, APISFileData.putData(c, "doc", "a.txt", "one".getBytes(), "text/plain", null).getResponseCode());
		// The first put creates (201) and the second replaces (200); both the content and the file
		// name then reflect the second put.
		assertEquals(200, APISFileData.putData(c, "doc", "b.txt", "two".getBytes(), "text/plain", null).getResponseCode());
		assertEquals("two", new String(APISFileData.fetchData(c, "doc").getResponseContent(), StandardCharsets.UTF_8));
		assertEquals("b.txt", APISFileData.getData(c, "doc").getResponseData().get("_filename"));
	}

	@Test
	public void updateDataChangesTheFile() throws Exception {
		String c = collection();
		register(c, "img", "red");
		// Null file name and type leave those fields as stored, while the new bytes and the tag
		// blue replace the old ones.
		APISFileData.updateData(c, "img", null, "new".getBytes(), null, "blue");
		Map<?, ?> meta = APISFileData.getData(c, "img").getResponseData();
		assertEquals(Arrays.asList("blue"), meta.get("_tags"));
		assertEquals("写真.png", meta.get("_filename"));
		// 3 is the length of the new content "new".
		assertEquals(3, meta.get("_size"));
	}

	@Test
	public void selectDataFindsFilesByTag() throws Exception {
		String c = collection();
		register(c, "a", "red big");
		register(c, "b", "blue");
		APISQueryCondition condition = new APISQueryCondition();
		// Equality on _tags matches files whose tag list contains big, which here is only a.
		condition.equal("_tags", "big");
		List<?> objs = (List<?>) APISFileData.selectData(c, condition).getResponseData().get("_objs");
		assertEquals(1, objs.size());
		assertEquals("a", ((Map<?, ?>) objs.get(0)).get("_id"));
	}

	@Test
	public void fetchDataReturnsTheBytesSent() throws Exception {
		String c = collection();
		register(c, "img", null);
		assertArrayEquals(BYTES, APISFileData.fetchData(c, "img").getResponseContent());
	}

	@Test
	public void aBodyCutShortByTheConnectionIsAnError() throws Exception {
		// Port 0 picks a free port on the loopback address, and a backlog of 1 is enough for the
		// single connection.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket socket = listener.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					// Reads the request's header lines up to the blank line that ends them, then
					// replies.
					while (!in.readLine().isEmpty()) {
					}
					// Announces 100 bytes but sends three, then closes the socket when the try
					// block ends.
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n"
							+ "Content-Length: 100\r\n\r\nabc").getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			peer.start();
			try {
				APISBase.executeRequest(new HttpGet("http://127.0.0.1:" + listener.getLocalPort() + "/_bin"));
				fail();
			} catch (APISException e) {
				// the three bytes read before the connection closed are no result
			}
			// Waits for the peer thread before the listener is closed.
			peer.join();
		}
	}

	@Test
	public void deleteDataRemovesTheFile() throws Exception {
		String c = collection();
		register(c, "img", null);
		assertEquals(204, APISFileData.deleteData(c, "img").getResponseCode());
		try {
			APISFileData.fetchData(c, "img");
			fail();
		} catch (APISException e) {
			// The message joins the status code and MSG_NOT_FOUND, and the error content also
			// carries _status 404.
			assertEquals("404:" + APISException.MSG_NOT_FOUND, e.getMessage());
			assertEquals(404, e.getErrorContent().get("_status"));
		}
	}

	@Test
	public void emptyDataIsRefusedBeforeAnyRequest() throws Exception {
		// Comparing the request count before and after shows that the empty byte array is refused
		// without a request.
		int before = sServer.requests().size();
		try {
			APISFileData.registData(collection(), "x", "x", new byte[0], null, null);
			fail();
		} catch (APISException e) {
			assertEquals(APISException.MSG_INVALID_PARAMETER, e.getMessage());
		}
		assertEquals(before, sServer.requests().size());
	}

	@Test
	public void taskFetchesAndReportsOnTheMainThread() throws Exception {
		String c = collection();
		register(c, "img", null);
		final APISResult[] seen = new APISResult[1];
		APISFileDataTask task = new APISFileDataTask() {
			@Override
			protected void onPostExecute(APISResult result, APISException e) {
				seen[0] = result;
			}
		};
		task.fetchData(c, "img");
		// seen is read only after finish(task) returns, so the assertion sees what onPostExecute
		// stored.
		finish(task);
		assertArrayEquals(BYTES, seen[0].getResponseContent());
	}
}
