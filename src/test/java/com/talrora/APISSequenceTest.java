/*
 * Tests APISSequence counters, each under a fresh name. addSequence adds to a value that starts
 * from zero and returns the new total. getSequenceValue reads the total and throws a 404
 * APISException for an unknown name. APISSequenceTask delivers the same result through
 * onPostExecute on the main thread.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APISSequenceTest extends ServerTestBase {

	@Test
	public void addSequenceAddsToTheValue() throws Exception {
		String s = "s" + System.nanoTime();
		// A new name starts at 0: adding 5 gives 5, then adding 3 gives 8. Reading through Number
		// works with whatever numeric type the parsed JSON holds.
		assertEquals(5L, ((Number) APISSequence.addSequence(s, 5L).getResponseData().get("value")).longValue());
		assertEquals(8L, ((Number) APISSequence.addSequence(s, 3L).getResponseData().get("value")).longValue());
	}

	@Test
	public void getSequenceValueReadsIt() throws Exception {
		String s = "s" + System.nanoTime();
		APISSequence.addSequence(s, 7L);
		assertEquals(7L, ((Number) APISSequence.getSequenceValue(s).getResponseData().get("value")).longValue());
		try {
			APISSequence.getSequenceValue(s + "-unknown");
			fail();
		} catch (APISException e) {
			assertEquals("404:No targets found.", e.getMessage());
		}
	}

	@Test
	public void taskAddsAndReportsOnTheMainThread() throws Exception {
		String s = "s" + System.nanoTime();
		final APISResult[] seen = new APISResult[1];
		APISSequenceTask task = new APISSequenceTask() {
			@Override
			protected void onPostExecute(APISResult response, APISException exception) {
				seen[0] = response;
			}
		};
		task.addSequence(s, 4L);
		// The callback is posted to the main looper, so seen[0] is only set after finish has
		// drained it.
		finish(task);
		assertEquals(4L, ((Number) seen[0].getResponseData().get("value")).longValue());
	}
}
