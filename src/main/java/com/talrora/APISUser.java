package com.talrora;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * This class manages Talrora user and token. 
 * 
 */
public class APISUser extends APISAuthorityBase {
	// User URL
	private static String mUserAPIBaseURL = "";
	// User Token URL
	private static String mUserApiLoginBaseURL = "";
	// authentication providers
	private static Map<String, APISAuthenticationProvider> authProviders = new HashMap<String, APISAuthenticationProvider>();
	/**
	 * Initializes the <i>APISUser</i> class.
	 * 
	 * @param datastoreID Datastore ID
	 * @param applicationID Application ID
	 * @param strAppliToken Application Token
	 * @param context 
	 * @see APISAuthorityBase#initialize(String strAppliToken, Context context)
	 */
	public static void initialize(String datastoreID, String applicationID, String strAppliToken, Context context) {
		// The base class is initialized first. Both URLs embed the IDs; for example datastore
		// "ds1" and application "app1" give ".../v1/usr/ds1/app1" and ".../v1/tkn/ds1/app1".
		APISAuthorityBase.initialize(strAppliToken, context);

		// Create user info api URL.
		mUserAPIBaseURL = SERVER_URL + "/" + TALRORA_VERSION + "/usr/" + datastoreID + "/" + applicationID;

		// Create user login api URL.
		mUserApiLoginBaseURL = SERVER_URL + "/" + TALRORA_VERSION + "/tkn/" + datastoreID + "/" + applicationID;
	}

	/**
	 * User information registration.
	 * 
	 * @param strLoginId Login ID.
	 * @param strPassword Password.
	 * @param strEmail Email address.
	 * @param data Custom user information.
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	public static APISResult registUser(String strLoginId,
										String strPassword,
										String strEmail,
										Map<String, Object> data)
			throws APISException {

		// DatastoreAppliToken Verification.
		if(isInitialized() == false) {
			throw new APISException("Talrora class not initialized.");
		}

		// http request create.
		HttpPost request = new HttpPost(mUserAPIBaseURL + "?proc=create&get=true");
		// add user information header.
		addHttpHeaders4Talrora(request);

		// The map is copied, so data must not be null. The login_id, pw and email set below
		// overwrite keys of the same name in data.
		JsonMap json = new JsonMap(data);
		if(strLoginId != null) {
			json.put("login_id", strLoginId);
		}
		if(strPassword != null) {
			json.put("pw", strPassword);
		}
		// An empty email is left out, but an empty login ID or password is still sent.
		if(strEmail != null && strEmail.length() > 0) {
			json.put("email", strEmail);
		}

		// return value.
		APISResult ret = null;
		try {
			String sentData = json.toJson();
			APISUtil.debug(sentData);
			request.setEntity(new StringEntity(sentData, "UTF-8"));

			ret = executeRequest(request);
			// A 201 clears the stored token and user ID, so any earlier login does not carry over
			// to the new user.
			if(201 == ret.getResponseCode()) {
				setStoreToken("");
				setUserId("");
			}
			APISUtil.debug("code:"+ret.getResponseCode() + ",res:" + ret.getResponseMessage() + ",loc:" + ret.getLocation());
		} catch(APISException e) {
			APISUtil.error(e);
			throw e;
		}catch(Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}
		return ret;
	}


	/**
	 * User information update.
	 * 
	 * @param strPassword Password.
	 * @param strEmail Email address.
	 * @param data Custom user information.
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	public static APISResult updateUser(String strPassword,
										String strEmail,
										Map<String, Object> data)
			throws APISException {

		// An empty user ID means no one is logged in. This is checked before initialization.
		String strUserId = getUserId();
		// Talrora user login verification.
		if(strUserId.equals("")) {
			throw new APISException("This method require the Talrora User Login.");
		}
		// DatastoreAppliToken Verification.
		if(isInitialized() == false) {
			throw new APISException("Talrora class not initialized.");
		}

		// http request create.
		HttpPost request = new HttpPost(mUserAPIBaseURL + "/" + strUserId + "?proc=patch&get=true");
		// add user token header.
		addHttpHeaders4TalroraStoreToken(request);

		JsonMap json = new JsonMap(data);
		// Unlike registration, an empty password is omitted here, so the update leaves the
		// password unchanged.
		if(strPassword != null && strPassword.length() > 0) {
			json.put("pw", strPassword);
		}
		if(strEmail != null && strEmail.length() > 0) {
			json.put("email", strEmail);
		}

		// return value.
		APISResult ret = null;
		try {
			String sentData = json.toJson();
			APISUtil.debug(sentData);
			request.setEntity(new StringEntity(sentData, "UTF-8"));

			ret = executeRequest(request);

			APISUtil.debug("code:"+ret.getResponseCode() + ",res:" + ret.getResponseMessage() + ",loc:" + ret.getLocation());
		} catch(APISException e) {
			APISUtil.error(e);
			throw e;
		} catch(Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}
		return ret;
	}

	/**
	 * User Email information delete.
	 * 
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	public static APISResult deleteUserEmailData()
			throws APISException {

		Map<String, Object> data = new HashMap<String, Object>();
		String[] aKey = {"email"};
		// "$unset" with an array of keys removes those fields. This goes through updateUser, so it
		// needs a logged-in user.
		data.put("$unset", aKey);
		return updateUser(null, null, data);
	}

	/**
	* User information delete for property.
	* 
	* @Param aKey	Set of property keys to delete.
	* @return Response results.
	* @throws APISException for all Talrora errors
	*/
	public static APISResult deleteUserParameter(String[] aKey)
			throws APISException {

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("$unset", aKey);
		return updateUser(null, null, data);
	}


	/**
	 * Own user information get.
	 * 
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	public static APISResult getOwnInformation()
			throws APISException {

		String strUserId = getUserId();
		// Talrora user login verification.
		if(strUserId.equals("")) {
			throw new APISException("This method require the Talrora User Login.");
		}
		// The login check is done here; getUserInformation does the initialization check.
		return getUserInformation(strUserId);
	}


	/**
	 * User information get.
	 * 
	 * @param strUserId User ID.
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	protected static APISResult getUserInformation(String strUserId)
			throws APISException {

		// DatastoreAppliToken Verification.
		if(isInitialized() == false) {
			throw new APISException("Talrora class not initialized.");
		}

		// http request create.
		HttpGet request = new HttpGet(mUserAPIBaseURL + "/" + strUserId + "?proc=get");
		// add user token header.
		addHttpHeaders4TalroraStoreToken(request);

		// return value.
		APISResult ret = null;
		try {
			ret = executeRequest(request);
			APISUtil.debug("code:"+ret.getResponseCode() + ",res:" + ret.getResponseMessage() + ",loc:" + ret.getLocation());
		} catch(APISException e) {
			APISUtil.error(e);
			throw e;
		} catch(Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}
		return ret;
	}

	/**
	 * User information delete.
	 * 
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	public static APISResult deleteUser()
			throws APISException {

		String strUserId = getUserId();
		// Talrora user login verification.
		if(strUserId.equals("")) {
			throw new APISException("This method require the Talrora User Login.");
		}
		// DatastoreAppliToken Verification.
		if(isInitialized() == false) {
			throw new APISException("Talrora class not initialized.");
		}

		// http request create.
		HttpPost request = new HttpPost(mUserAPIBaseURL + "/" + strUserId + "?proc=delete");
		// add user token header.
		addHttpHeaders4TalroraStoreToken(request);

		// return value.
		APISResult ret = null;
		try {
			ret = executeRequest(request);
			// Only a 204 ends the session locally. Any other status keeps the token and user ID.
			if(204 == ret.getResponseCode()) {
				setStoreToken("");
				setUserId("");
			}
			APISUtil.debug("code:"+ret.getResponseCode() + ",res:" + ret.getResponseMessage() + ",loc:" + ret.getLocation());
		} catch(APISException e) {
			APISUtil.error(e);
			throw e;
		} catch(Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}
		return ret;
	}

	/**
	 * User authentication.
	 * 
	 * @param strLoginId Login ID.
	 * @param strPassword Password.
	 * @param bAutoLogin wether to automatically logged in to subsequent operations
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	public static APISResult login(String strLoginId,
								   String strPassword,
								   boolean bAutoLogin)
			throws APISException {

		// DatastoreAppliToken Verification.
		if(isInitialized() == false) {
			throw new APISException("Talrora class not initialized.");
		}

		// Auto login.
		setAutoLogin(bAutoLogin);

		// http request create.
		HttpPost request = new HttpPost(mUserApiLoginBaseURL + "?proc=create");
		// add user information header.
		addHttpHeaders4Talrora(request);

		JsonMap json = new JsonMap();
		if(strLoginId != null) {
			json.put("login_id", strLoginId);
		}
		if(strPassword != null) {
			json.put("pw", strPassword);
		}

		// return value.
		APISResult ret = null;
		try {
			String sentData = json.toJson();
			APISUtil.debug(sentData);

			request.setEntity(new StringEntity(sentData, "UTF-8"));
			ret = executeRequest(request);

			// Only a 201 stores the token and the "user_id" field. Any other status clears the
			// session. An exception leaves the session as it was.
			if(201 == ret.getResponseCode()) {
				setStoreToken((String)ret.getResponseData().get("_token"));
				setUserId((String)ret.getResponseData().get("user_id"));
			} else {
				setStoreToken("");
				setUserId("");
			}
			APISUtil.debug("code:"+ret.getResponseCode() + ",res:" + ret.getResponseMessage() + ",loc:" + ret.getLocation());
		} catch(APISException e) {
			APISUtil.error(e);
			throw e;
		} catch(Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}
		return ret;
	}

	/**
	 * User authentication via SNS.
	 * 
	 * @param providerId provider name (e.g. "facebook")
	 * @param authData auth data
	 * @param autoLogin wether to automatically logged in to subsequent operations
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	public static APISResult loginViaSNS(String providerId, JSONObject authData, boolean autoLogin)
			throws APISException {
		// DatastoreAppliToken verification
		if(isInitialized() == false) {
			throw new APISException("APIS class not initialized.");
		}

		// auto login
		setAutoLogin(autoLogin);

		// create api url
		HttpPost request = new HttpPost(mUserAPIBaseURL + "?proc=create&get=true");
		// add store header
		addHttpHeaders4Talrora(request);

		// create auth data json
		if (authData == null) {
			// This check runs after setAutoLogin, so the flag is already updated when the auth
			// data is rejected.
			throw new APISException(new IllegalArgumentException("Authentication data is empty."));
		}

		boolean hasError = false;
		// return value
		APISResult result = null;
		try {
			// Example: providerId "twitter" with authData {"id":"1"} gives
			// {"authData":{"twitter":{"id":"1"}}}.
			String authDataJson = "{\"authData\":{\"" + providerId + "\":" + authData.toString() + "}}"; 
			APISUtil.debug(authDataJson);
			request.setEntity(new StringEntity(authDataJson, "UTF-8"));

			result = executeRequest(request);

			// Both 200 and 201 count as success. The user ID comes from "_id" here, not "user_id"
			// as in login.
			if (result.getResponseCode() == 201
					|| result.getResponseCode() == 200) {
				setStoreToken((String)result.getResponseData().get("_token"));
				setUserId((String)result.getResponseData().get("_id"));
			} else {
				hasError = true;
			}
			APISUtil.debug("code:" + result.getResponseCode()
					+ ",res:" + result.getResponseMessage()
					+ ",loc:" + result.getLocation());
		} catch(APISException e) {
			APISUtil.error(e);
			throw e;
		} catch(Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		} finally {
			// Only a non-success status clears the session. Exceptions rethrown above leave the
			// token and user ID unchanged.
			if (hasError) {
				setStoreToken("");
				setUserId("");
			}
		}
		return result;
	}

	/**
	 * Auto Login.
	 * 
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	public static APISResult autoLogin()
			throws APISException {

		APISResult res = new APISResult();

		// Verification that auto login is set.
		if(isAutoLogin() == false) {
			// Auto login works only after a login made with the auto-login flag set.
			throw new APISException("The User don't set auto login.");
		}

		// This throws if no user ID is stored. Any status other than 200 then clears the session.
		APISResult entity = getOwnInformation();
		if(200 != entity.getResponseCode()) {
			setStoreToken("");
			setUserId("");
		}
		// Only the code and message are copied; the response data is not returned.
		res.setResponseCode(entity.getResponseCode());
		res.setResponseMessage(entity.getResponseMessage());
		return res;
	}

	/**
	 * User logout.
	 * 
	 * @return Response results.
	 * @throws APISException for all Talrora errors
	 */
	public static APISResult logout()
			throws APISException {

		// DatastoreAppliToken Verification.
		if(isInitialized() == false) {
			throw new APISException("Talrora class not initialized.");
		}

		// http request create.
		HttpPost request = new HttpPost(mUserApiLoginBaseURL  + "/_self?proc=delete");
		// add user token header.
		addHttpHeaders4TalroraStoreToken(request);

		// return value.
		APISResult ret = null;
		try {
			ret = executeRequest(request);
			if(204 == ret.getResponseCode()) {
				setStoreToken("");
				setUserId("");
				// Providers are logged out only after the server confirms with 204.
				logOutPostProcess();
			}
			APISUtil.debug("code:"+ret.getResponseCode() + ",res:" + ret.getResponseMessage() + ",loc:" + ret.getLocation());
		} catch(APISException e) {
			APISUtil.error(e);
			throw e;
		} catch(Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}
		return ret;
	}

	static void registerAuthenticationProvider(APISAuthenticationProvider provider) {
		// Providers are keyed by their ID; registering the same ID again replaces the earlier one.
		authProviders.put(provider.getId(), provider);
	}

	static void logInAuthenticate(String providerId, APISAuthenticationProvider.APISAuthenticationCallback callback) {
		// The provider ID must have been registered first.
		APISAuthenticationProvider provider = authProviders.get(providerId);
		provider.authenticate(callback);
	}

	static void logInAuthenticateEnd(String providerId, JSONObject authData,
			boolean autoLogin, final GenericCallback callback) {
		logInAuthenticateEnd(null, providerId, authData, autoLogin, callback);
	}

	static void logInAuthenticateEnd(APISResult result, String providerId, JSONObject authData,
			boolean autoLogin, final GenericCallback callback) {
		// The result argument is not passed on. The callback gets the outcome of this new task on
		// the main thread.
		new APISUserTask() {
			@Override
			protected void onPostExecute(APISResult result, APISException error) {
				if (callback != null) {
					callback.internalDone(result, error);
				}
			}
		}.loginViaSNS(providerId, authData, autoLogin);
	}

	static void logOutPostProcess() {
		for (Map.Entry<String, APISAuthenticationProvider> entry : authProviders.entrySet()) {
			APISAuthenticationProvider provider = entry.getValue();
			provider.logOut();
		}
	}

}
