/*
 * Checks each APISQueryCondition operator by running selectJsonData on three items stored fresh
 * before every test and comparing the ids returned. The items differ in rank, food, whether
 * coastal is present and its value, and _coord, so each operator selects a distinct subset.
 * Several operators added to one condition must all hold, as the greaterThan with greaterThanEqual
 * case shows.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each operator reaches the server stand-in as the "-;key.op.value;" path part and selects the right items. */
@RunWith(RobolectricTestRunner.class)
public class APISQueryConditionTest extends ServerTestBase {

	/**
	 * The collection name for the current test, set anew in storeItems.
	 */
	private String mCollection;

	@Before
	public void storeItems() throws Exception {
		// A new name for each test means the three items below are the only objects the queries
		// can find.
		mCollection = "q" + System.nanoTime();
		store("tokyo", 10, "sushi", true, Arrays.asList(139.767, 35.681));
		store("osaka", 20, "takoyaki", false, Arrays.asList(135.500, 34.702));
		// sapporo has no coastal field at all, which the exist and isn operators rely on.
		store("sapporo", 30, "ramen", null, Arrays.asList(141.351, 43.069));
	}

	private void store(String id, int rank, String food, Boolean coastal, List<Double> coord) throws Exception {
		Map<String, Object> data = new HashMap<>();
		data.put("rank", rank);
		data.put("food", food);
		// A null coastal leaves the key out, so exist("coastal", false) has exactly one item to
		// find.
		if (coastal != null) {
			data.put("coastal", coastal);
		}
		// Coordinates are stored in the same order as the x, y arguments of the geographic
		// operators.
		data.put("_coord", coord);
		APISJsonData.registJsonData(mCollection, id, data);
	}

	/**
	 * Sorts the ids and joins them with commas, so the result does not depend on the server's
	 * order; no match gives the empty string.
	 */
	private String ids(APISQueryCondition condition) throws Exception {
		TreeSet<String> ids = new TreeSet<>();
		for (Object o : (List<?>) APISJsonData.selectJsonData(mCollection, condition).getResponseData().get("_objs")) {
			ids.add((String) ((Map<?, ?>) o).get("_id"));
		}
		return String.join(",", ids);
	}

	@Test
	public void numberOperatorsCompareAsNumbers() throws Exception {
		APISQueryCondition c = new APISQueryCondition();
		c.equal("rank", 20);
		assertEquals("osaka", ids(c));
		c = new APISQueryCondition();
		c.notEqual("rank", 20);
		assertEquals("sapporo,tokyo", ids(c));
		c = new APISQueryCondition();
		// The Long 20L here and the Double 20.0 below compare like the int 20, so the number type
		// of the argument does not matter.
		c.lessThan("rank", 20L);
		assertEquals("tokyo", ids(c));
		c = new APISQueryCondition();
		c.lessThanEqual("rank", 20.0);
		assertEquals("osaka,tokyo", ids(c));
		c = new APISQueryCondition();
		c.greaterThan("rank", 10);
		// Both terms must hold: rank > 10 keeps osaka and sapporo, and rank >= 30 narrows that to
		// sapporo.
		c.greaterThanEqual("rank", 30);
		assertEquals("sapporo", ids(c));
		c = new APISQueryCondition();
		// The list mixes an int and a Long; both match, giving tokyo (10) and sapporo (30).
		c.in("rank", Arrays.<Object>asList(10, 30L));
		assertEquals("sapporo,tokyo", ids(c));
	}

	@Test
	public void stringOperatorsMatchText() throws Exception {
		APISQueryCondition c = new APISQueryCondition();
		c.equal("food", "ramen");
		assertEquals("sapporo", ids(c));
		c = new APISQueryCondition();
		// Only takoyaki begins with "ta", so notStartWith below gives the other two.
		c.startWith("food", "ta");
		assertEquals("osaka", ids(c));
		c = new APISQueryCondition();
		c.notStartWith("food", "ta");
		assertEquals("sapporo,tokyo", ids(c));
		c = new APISQueryCondition();
		c.in("food", Arrays.<Object>asList("sushi", "ramen"));
		assertEquals("sapporo,tokyo", ids(c));
		// the number 10 and the text "10" are not the same value
		c = new APISQueryCondition();
		c.equal("rank", "10");
		assertEquals("", ids(c));
	}

	@Test
	public void existAndBooleanOperators() throws Exception {
		APISQueryCondition c = new APISQueryCondition();
		c.exist("coastal", false);
		assertEquals("sapporo", ids(c));
		c = new APISQueryCondition();
		c.is("coastal", true);
		assertEquals("tokyo", ids(c));
		c = new APISQueryCondition();
		// isn also matches sapporo, where coastal is missing, not only osaka, where it is false.
		c.isn("coastal", true);
		assertEquals("osaka,sapporo", ids(c));
	}

	@Test
	public void geographicOperatorsSelectTheArea() throws Exception {
		APISQueryCondition c = new APISQueryCondition();
		// The circle has a radius of 20000 around a point near tokyo's coordinates; the other two
		// items lie far outside it.
		c.withInCircle(139.7f, 35.6f, 20000f);
		assertEquals("tokyo", ids(c));
		c = new APISQueryCondition();
		// The box spans x 135 to 140 and y 34 to 44; sapporo fails on x (141.351), and the other
		// two fall inside.
		c.withInBox(135.0f, 44.0f, 140.0f, 34.0f);
		assertEquals("osaka,tokyo", ids(c));
		c = new APISQueryCondition();
		// The corners span x 140 to 143 and y 42 to 45, which only sapporo (141.351, 43.069) lies
		// in.
		c.withInPolygon(Arrays.asList(140.0f, 143.0f, 143.0f, 140.0f), Arrays.asList(42.0f, 42.0f, 45.0f, 45.0f));
		assertEquals("sapporo", ids(c));
	}

	@Test
	public void nullOrMissingValuesKeepTheTermsWellFormed() throws Exception {
		APISQueryCondition c = new APISQueryCondition();
		// ramen belongs only to sapporo, which the box excludes. The empty result shows the null
		// list entry neither caused an error nor widened the match.
		c.in("food", Arrays.<Object>asList("ramen", null));
		c.withInBox(135.0f, 44.0f, 140.0f, 34.0f);
		assertEquals("", ids(c));
		c = new APISQueryCondition();
		// The leading null pair is dropped, leaving the same polygon as above, which again selects
		// sapporo.
		c.withInPolygon(Arrays.asList(null, 140.0f, 143.0f, 143.0f, 140.0f), Arrays.asList(null, 42.0f, 42.0f, 45.0f, 45.0f));
		assertEquals("sapporo", ids(c));
		c = new APISQueryCondition();
		// An empty polygon restricts nothing, so all three items come back.
		c.withInPolygon(Arrays.<Float>asList(), Arrays.<Float>asList());
		assertEquals("osaka,sapporo,tokyo", ids(c));
	}
}
