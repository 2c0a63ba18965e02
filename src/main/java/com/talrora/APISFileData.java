package com.talrora;

import android.content.Context;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Talrora File Data access Class
 */
public class APISFileData extends APISAuthorityBase {

	/***** Internal variable *****/
	private static String mFileAPIBaseURL = "";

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

		// The token and context go to the shared base first. The base URL below stays empty until
		// this method runs.
		APISAuthorityBase.initialize(applicationToken, context);
		// The base ends in a slash so the collection ID can be appended directly. With datastore
		// "ds" and application "app", the path ends in /v1/bin/ds/app/.
		mFileAPIBaseURL = DATA_SERVER_URL + "/" + TALRORA_VERSION + "/bin/" + datastoreID + "/" + applicationID + "/";
	}

	/**
	 * Register a file
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique file name
	 * @param filename Logical file name
	 * @param data byte stream of data
	 * @param strContentType Content-Type
	 * @param strTag Tags with space saparated. Attatch this tags
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult registData(final String collectionID
			, final String objectName, final String filename, final byte[] data, final String strContentType, final String strTag)
					throws APISException {

		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}
		// An empty array is rejected before any request is built. A null array throws
		// NullPointerException here rather than APISException.
		if (data.length < 1) {
			throw new APISException("Parameter error.");
		}

		// Register posts to the collection itself. The object name is optional and travels in the
		// "_id" form field, which is left out entirely when objectName is null.
		String url = mFileAPIBaseURL + collectionID;
		// IDs are concatenated without URL encoding. A character not legal in a URI makes this
		// constructor throw IllegalArgumentException. That happens before the try block below, so
		// it reaches the caller unwrapped. The same holds for every method in this class.
		HttpPost post = new HttpPost(url);
		addHttpHeaders4TalroraStoreToken(post, "");

		// Text parts carry an explicit UTF-8 text/plain type so non-ASCII IDs, names and tags keep
		// their characters.
		ContentType type_text = ContentType.create("text/plain", Consts.UTF_8);

		MultipartEntityBuilder multipartEntityBuilder
		= MultipartEntityBuilder.create();
		// Browser-compatible mode writes only the disposition and content-type headers for each
		// part. The charset set next is used when those part headers are written.
		multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntityBuilder.setCharset(Consts.UTF_8);

		if (objectName != null) {
			multipartEntityBuilder.addTextBody("_id", objectName, type_text);
		}
		if (filename != null) {
			multipartEntityBuilder.addTextBody("_filename", filename, type_text);
		}
		// The byte part is sent with a generic binary type and no file name of its own. The
		// logical name and content type travel only in the separate "_filename" and "_type"
		// fields.
		multipartEntityBuilder.addBinaryBody("_file", data);
		if (strContentType != null) {
			multipartEntityBuilder.addTextBody("_type", strContentType, type_text);
		}
		if (strTag != null) {
			multipartEntityBuilder.addTextBody("_tags", strTag, type_text);
		}

		HttpEntity multipart = multipartEntityBuilder.build();
		post.setEntity(multipart);

		APISResult result;
		try {
			// From here on, callers only see APISException. One thrown by the request is logged
			// and rethrown as is; anything else is logged and wrapped.
			result = executeRequest(post);
		} catch (APISException e) {
			APISUtil.error(e);
			throw e;
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}

		APISUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation() );
		return result;
	}

	/**
	 * Put file
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique file name
	 * @param filename Logical file Name
	 * @param data byte stream of data
	 * @param strContentType Content-Type
	 * @param strTag Tags with space saparated. Attatch this tags
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult putData(final String collectionID
			, final String objectName, final String filename, final byte[] data, final String strContentType, final String strTag)
					throws APISException {

		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}
		if (data.length < 1) {
			throw new APISException("Parameter error.");
		}

		// Put names the object in the path instead of sending "_id". A null objectName becomes the
		// literal text "null" in the URL.
		String url = mFileAPIBaseURL + collectionID + "/" + objectName;
		HttpPut put = new HttpPut(url);
		addHttpHeaders4TalroraStoreToken(put, "");

		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		ContentType type_text = ContentType.create("text/plain", Consts.UTF_8);
		multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntityBuilder.setCharset(Consts.UTF_8);

		if (filename != null) {
			multipartEntityBuilder.addTextBody("_filename", filename, type_text);
		}
		multipartEntityBuilder.addBinaryBody("_file", data);
		if (strContentType != null) {
			multipartEntityBuilder.addTextBody("_type", strContentType, type_text);
		}
		if (strTag != null) {
			multipartEntityBuilder.addTextBody("_tags", strTag, type_text);
		}

		HttpEntity multipart = multipartEntityBuilder.build();
		put.setEntity(multipart);

		APISResult result;
		try {
			result = executeRequest(put);
		} catch (APISException e) {
			APISUtil.error(e);
			throw e;
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}

		APISUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation() );
		return result;
	}

	/**
	 * Update a file
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique file name
	 * @param filename Logical file Name
	 * @param data byte stream of data
	 * @param strContentType Content-Type
	 * @param strTag Tags with space saparated. Attatch this tags
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult updateData(final String collectionID
			, final String objectName, final String filename, final byte[] data, final String strContentType, final String strTag)
					throws APISException {

		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}
		if (data.length < 1) {
			throw new APISException("Parameter error.");
		}

		// Partial update is a POST to the object URL with the query proc=patch. The multipart body
		// is built exactly as in putData.
		String url = mFileAPIBaseURL + collectionID + "/" + objectName + "?" + "proc=patch";
		HttpPost post = new HttpPost(url);
		addHttpHeaders4TalroraStoreToken(post, "");

		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		ContentType type_text = ContentType.create("text/plain", Consts.UTF_8);
		multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntityBuilder.setCharset(Consts.UTF_8);

		if (filename != null) {
			multipartEntityBuilder.addTextBody("_filename", filename, type_text);
		}
		multipartEntityBuilder.addBinaryBody("_file", data);
		if (strContentType != null) {
			multipartEntityBuilder.addTextBody("_type", strContentType, type_text);
		}
		if (strTag != null) {
			multipartEntityBuilder.addTextBody("_tags", strTag, type_text);
		}

		HttpEntity multipart = multipartEntityBuilder.build();
		post.setEntity(multipart);

		APISResult result;
		try {
			result = executeRequest(post);
		} catch (APISException e) {
			APISUtil.error(e);
			throw e;
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}

		APISUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation() );
		return result;
	}

	/**
	 * Delete a file
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique file name
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult deleteData(final String collectionID
			, final String objectName) throws APISException {

		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}

		String url = mFileAPIBaseURL + collectionID + "/" + objectName;
		HttpDelete delete = new HttpDelete(url);
		addHttpHeaders4TalroraStoreToken(delete);
		APISUtil.debug(delete.getURI().toString());

		APISResult result;
		try {
			result = executeRequest(delete);
		} catch (APISException e) {
			APISUtil.error(e);
			throw e;
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}

		APISUtil.debug("code:" + result.getResponseCode() );
		return result;
	}

	/**
	 * Get a file
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique file name
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult getData(final String collectionID
			, final String objectName) throws APISException {

		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}

		String url = mFileAPIBaseURL + collectionID + "/" + objectName;

		HttpGet get = new HttpGet(url);
		addHttpHeaders4TalroraStoreToken(get);
		APISUtil.debug(get.getURI().toString());

		APISResult result;
		try {
			result = executeRequest(get);
		} catch (APISException e) {
			APISUtil.error(e);
			throw e;
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}

		APISUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() );
		return result;
	}

	/**
	 * Get list of files
	 *
	 * @param collectionID Collection ID
	 * @param condition Query condition for the list
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult selectData(final String collectionID
			, final APISQueryCondition condition)
					throws APISException {

		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}

		// The condition supplies the query part appended after the collection. A null condition
		// throws NullPointerException here, before the try block.
		String url = mFileAPIBaseURL + collectionID + "/" + condition.makeConditionalExpressionQuery();

		HttpGet get = new HttpGet(url);
		addHttpHeaders4TalroraStoreToken(get);
		APISUtil.debug(get.getURI().toString());

		APISResult result;
		try {
			result = executeRequest(get);
		} catch (APISException e) {
			APISUtil.error(e);
			throw e;
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}

		APISUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() );
		return result;
	}

	/**
	 * Fetch a file
	 *
	 * @param collectionID Collection ID
	 * @param objectName Unique file name
	 * @return retrun APISResult
	 * @throws APISException Thrown if fails
	 */
	public static APISResult fetchData(final String collectionID
			, final String objectName) throws APISException {

		if (!isInitialized()) {
			throw new APISException("Talrora class not initialized.");
		}

		// This differs from getData only by the trailing _bin path segment.
		String url = mFileAPIBaseURL + collectionID + "/" + objectName + "/" + "_bin";
		HttpGet get = new HttpGet(url);

		addHttpHeaders4TalroraStoreToken(get);
		APISUtil.debug(get.getURI().toString());

		APISResult result;
		try {
			result = executeRequest(get);
		} catch (APISException e) {
			APISUtil.error(e);
			throw e;
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}

		APISUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() );
		return result;
	}
}
