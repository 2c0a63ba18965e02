/*
 * Reads and advances named counters on the server under a base URL that initialize builds. Each
 * call checks isInitialized first and sends with the datastore token. addSequence posts the
 * increment with proc=add, and getSequenceValue reads the current value with a GET.
 */
package com.talrora;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Talrora Sequence access Class
 */
public class APISSequence extends APISAuthorityBase {

	/***** Internal variable *****/
	private static String mSequenceAPIBaseURL = "";

	/**
	 * Initialize the necessary parameters.
	 * @param datastoreID Datastore ID. (Required)
	 * @param applicationID Application ID. (Required)
	 * @param strAppliToken Application Token. (Required)
	 * @param context Context.
	 */
	public static void initialize(String datastoreID, String applicationID, String strAppliToken, Context context) {
		APISAuthorityBase.initialize(strAppliToken, context);
		// The base ends in a slash so the collection ID can be appended directly: .../v1/seq/ds/app/
		mSequenceAPIBaseURL = SERVER_URL + "/" + TALRORA_VERSION + "/seq/" + datastoreID + "/" + applicationID + "/";
	}

	/**
	 * Adds a value to a sequence.
	 * @param strCollectionId collectionId.
	 * @param lvalue value to add (null adds the server's step of 1).
	 * @return APISResult with the new value under "value".
	 * @throws APISException
	 */
	public static APISResult addSequence(String strCollectionId, Long lvalue) throws APISException {
		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}
		JsonMap data = new JsonMap();
		// lvalue is put in as given, so a null is sent under value as well.
		data.put("value", lvalue);
		// Example: collection visits posts to the base URL followed by visits?proc=add.
		return executeWithStoreToken(new HttpPost(mSequenceAPIBaseURL + strCollectionId + "?proc=add"), data);
	}

	/**
	 * Gets the value of a sequence.
	 * @param strCollectionId collectionId.
	 * @return APISResult with the value under "value".
	 * @throws APISException
	 */
	public static APISResult getSequenceValue(String strCollectionId) throws APISException {
		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}
		return executeWithStoreToken(new HttpGet(mSequenceAPIBaseURL + strCollectionId));
	}
}
