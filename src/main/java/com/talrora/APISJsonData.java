/*
 * Builds REST requests for JSON objects in a collection and sends them with the datastore token
 * through executeWithStoreToken. initialize must come first: it sets the shared authority state
 * and builds the base URL that every method appends collection and object names to. Each call
 * checks isInitialized and throws APISException before building any request if that has not
 * happened. Register posts to the collection, while put, get and delete address the object path.
 * Partial update is a POST with proc=patch, and select and conditional delete append a query built
 * by APISQueryCondition.
 */
package com.talrora;

import android.content.Context;

import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * Talrora JSON Data access Class
 */
public class APISJsonData extends APISAuthorityBase {

	/***** Internal variable *****/
	private static String mJsonAPIBaseURL = "";

	/**
	 * Initiaize Talrora Library
	 *
	 * @param datastoreID
	 *            Your DatastoreID
	 * @param applicationID
	 *            Your ApplicationID
	 * @param applicationToken
	 *            Your Application Token
	 * @param context
	 *            Android Specific: Specify android.content.Context
	 */
	public static void initialize(final String datastoreID
			, final String applicationID, final String applicationToken, final Context context) {

		// Only the token and context go to the shared base; the datastore ID and application ID
		// are used here only to shape the URL.
		APISAuthorityBase.initialize(applicationToken, context);
		// The base ends in a slash so the collection ID can be appended directly: .../v1/dat/ds/app/
		mJsonAPIBaseURL = DATA_SERVER_URL + "/" + TALRORA_VERSION + "/dat/" + datastoreID + "/" + applicationID + "/";
	}

	/**
	 * Register a JSON data
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique object name (null lets the server name it)
	 * @param data JSON data
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult registJsonData(final String collectionID
			, final String objectName, final Map<String, Object> data) throws APISException {

		checkInitialized();
		// Register posts to the collection itself; the object name travels in the "_id" field.
		JsonMap json = new JsonMap(data);
		// Only a non-null name adds _id to the request body.
		if (objectName != null) {
			json.put("_id", objectName);
		}
		// Example: collection fruits posts to the base URL followed by fruits, with no object
		// segment.
		return executeWithStoreToken(new HttpPost(mJsonAPIBaseURL + collectionID), json);
	}

	/**
	 * Put a JSON data (create or replace)
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique object name
	 * @param data JSON data
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult putJsonData(final String collectionID
			, final String objectName, final Map<String, Object> data) throws APISException {

		checkInitialized();
		// Example: collection fruits and object apple address the base URL followed by
		// fruits/apple.
		return executeWithStoreToken(new HttpPut(mJsonAPIBaseURL + collectionID + "/" + objectName), new JsonMap(data));
	}

	/**
	 * Update a JSON data (only the given fields)
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique object name
	 * @param data JSON data
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult updateJsonData(final String collectionID
			, final String objectName, final Map<String, Object> data) throws APISException {

		checkInitialized();
		// The partial update goes as a POST to the object path with the proc=patch query, not as a
		// separate HTTP method.
		return executeWithStoreToken(new HttpPost(mJsonAPIBaseURL + collectionID + "/" + objectName + "?proc=patch"), new JsonMap(data));
	}

	/**
	 * Delete a JSON data
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique object name
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult deleteJsonData(final String collectionID
			, final String objectName) throws APISException {

		checkInitialized();
		// Deletes the whole object at collection/object.
		return executeWithStoreToken(new HttpDelete(mJsonAPIBaseURL + collectionID + "/" + objectName));
	}

	/**
	 * Delete a field of JSON data
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique object name
	 * @param fieldName Field name
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult deleteJsonData(final String collectionID
			, final String objectName, final String fieldName) throws APISException {

		checkInitialized();
		// A third path segment narrows the delete to one field, e.g. fruits/apple/color.
		return executeWithStoreToken(new HttpDelete(mJsonAPIBaseURL + collectionID + "/" + objectName + "/" + fieldName));
	}

	/**
	 * Delete JSON data matching a condition
	 *
	 * @param collectionID Collection ID
	 * @param condition Query condition
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult deleteJsonData(final String collectionID
			, final APISQueryCondition condition) throws APISException {

		checkInitialized();
		// Whatever makeConditionalExpressionQuery returns is appended right after collection/, so
		// the condition chooses which objects are deleted.
		return executeWithStoreToken(new HttpDelete(mJsonAPIBaseURL + collectionID + "/" + condition.makeConditionalExpressionQuery()));
	}

	/**
	 * Get a JSON data
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique object name
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult getJsonData(final String collectionID
			, final String objectName) throws APISException {

		checkInitialized();
		return executeWithStoreToken(new HttpGet(mJsonAPIBaseURL + collectionID + "/" + objectName));
	}

	/**
	 * Select JSON data
	 *
	 * @param collectionID Collection ID
	 * @param condition Query condition
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult selectJsonData(final String collectionID
			, final APISQueryCondition condition) throws APISException {

		checkInitialized();
		// Same URL shape as the conditional delete but with GET; the example's
		// greaterThan("price", 100) condition goes through here.
		return executeWithStoreToken(new HttpGet(mJsonAPIBaseURL + collectionID + "/" + condition.makeConditionalExpressionQuery()));
	}

	/**
	 * A shared guard, so each public call fails with APISException before any request is built
	 * when initialize has not run.
	 */
	private static void checkInitialized() throws APISException {
		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}
	}
}
