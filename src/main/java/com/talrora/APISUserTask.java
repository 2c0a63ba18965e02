package com.talrora;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

/**
 * User
 */
public class APISUserTask extends AsyncTask<Object, Object, APISResult> {

	/**
	 * This points to one of the static *OnDoInBackground(Object[]) helpers below, chosen by each
	 * public method before execute().
	 */
	private Method mMethodOnDoInBackground;
	private APISResponseResult mReturn = null;

	public APISUserTask() {}

	/**
	 * User initialization. 
	 * 
	 * @param datastoreID Datastore ID
	 * @param applicationID Application ID
	 * @param strAppliToken Application Token
	 * @param context Application Context.
	 * @see APISUser#initialize(String datastoreID, String applicationID, String strAppliToken, Context context)
	 */
	public void initialize(String datastoreID, String applicationID, String strAppliToken, Context context) {
		APISUser.initialize(datastoreID, applicationID, strAppliToken, context);
	}

	/**
	 * User information registration.
	 * 
	 * @param strLoginId Login ID.
	 * @param strPassword Password.
	 * @param strEmail Email address.
	 * @param data Custom user information. If you do not set, set the <i>null</i>.
	 * @see APISUser#registUser(String strLoginId, String strPassword, String strEmail, Map<String, Object> data)
	 */
	public void registUser(String strLoginId, String strPassword, String strEmail, Map<String, Object> data) {
		// The name must match a helper in this class exactly. A failed lookup is only logged, and
		// the failure then reaches onPostExecute as an exception.
		this.setMethodOnDoInBackground("registUserOnDoInBackground");
		// An AsyncTask can be executed only once, so each operation needs a new APISUserTask.
		this.execute(strLoginId, strPassword, strEmail, data);
	}

	/**
	 * User information update.
	 * 
	 * @param strPassword Password.
	 * @param strEmail Email address.
	 * @param data Custom user information. If you do not set, set the <i>null</i>.
	 * @see APISUser#updateUser(String strPassword, String strEmail, Map<String, Object> data)
	 */
	public void updateUser(String strPassword, String strEmail, Map<String, Object> data) {
		this.setMethodOnDoInBackground("updateUserOnDoInBackground");
		this.execute(strPassword, strEmail, data);
	}

	/**
	 * User Email information delete.
	 * 
	 * @see APISUser#deleteUserEmailData()
	 */
	public void deleteUserEmailData() {
		this.setMethodOnDoInBackground("deleteUserEmailDataOnDoInBackground");
		this.execute();
	}

	/**
	 * User information delete for property.
	 * 
	 * @Param aKey	Set of property keys to delete.
	 * @see APISUser#deleteUserParameter(String[] aKey)
	 */
	public void deleteUserParameter(String[] aKey) {
		// This reuses the update helper with null password and email, so only the "$unset" entry
		// is sent.
		this.setMethodOnDoInBackground("updateUserOnDoInBackground");

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("$unset", aKey);
		this.execute(null, null, data);
	}

	/**
	 * User information get.
	 * 
	 * @see APISUser#getOwnInformation()
	 */
	public void getOwnInformation() {
		this.setMethodOnDoInBackground("getOwnInformationOnDoInBackground");
		this.execute();
	}

	/**
	 * User information get.
	 * 
	 * @param strUserId User ID.
	 * @see APISUser#getUserInformation(String strUserId)
	 */
	protected void getUserInformation(String strUserId) {
		this.setMethodOnDoInBackground("getUserInformationOnDoInBackground");
		this.execute(strUserId);
	}

	/**
	 * User information delete.
	 * 
	 * @see APISUser#deleteUser()
	 */
	public void deleteUser() {
		this.setMethodOnDoInBackground("deleteUserOnDoInBackground");
		this.execute();
	}

	/**
	 * User authentication.
	 * 
	 * @param strLoginId Login ID.
	 * @param strPassword Password.
	 * @param bAutoLogin wether to automatically logged in to subsequent operations
	 * @see APISUser#login(String strLoginId, String strPassword, boolean bAutoLogin)
	 */
	public void login(String strLoginId, String strPassword, boolean bAutoLogin) {
		this.setMethodOnDoInBackground("loginOnDoInBackground");
		// The flag is boxed to pass through the Object varargs; loginOnDoInBackground unboxes it.
		this.execute(strLoginId, strPassword, Boolean.valueOf(bAutoLogin));
	}

	/**
	 * User authentication via SNS.
	 * 
	 * @param providerId provider name
	 * @param authData auth data
	 * @param autoLogin wether to automatically logged in to subsequent operations
	 * @see APISUser#loginViaSNS(String providerId, JSONObject authData, boolean autoLogin)
	 */
	public void loginViaSNS(String providerId, JSONObject authData, boolean autoLogin) {
		this.setMethodOnDoInBackground("loginViaSNSOnDoInBackground");
		this.execute(providerId, authData, Boolean.valueOf(autoLogin));
	}

	/**
	 * Auto Login.
	 * 
	 * @see APISUser#autoLogin()
	 */
	public void autoLogin() {
		this.setMethodOnDoInBackground("autoLoginOnDoInBackground");
		this.execute();
	}

	/**
	 * User logout.
	 * 
	 * @see APISUser#logout()
	 */
	public void logout() {
		this.setMethodOnDoInBackground("logoutOnDoInBackground");
		this.execute();
	}

	/**
	 * Runs on the UI thread after the background operation is completed.
	 * @param result the result of background operation
	 * @param e the exception (if any)
	 */
	protected void onPostExecute(APISResult result, APISException e) {

	}

	void setMethodOnDoInBackground(String methodName) {
		try {
			// The Object[] parameter type matches the static helpers' signature.
			this.mMethodOnDoInBackground = APISUserTask.class.getDeclaredMethod(methodName, Object[].class);
		} catch (NoSuchMethodException e) {
			APISUtil.error(e);
		}
	}

	@Override
	protected APISResult doInBackground(Object... arg) {
		try {
			// The target is null because the helpers are static. arg is wrapped so the whole
			// varargs array becomes the single Object[] argument instead of being spread.
			this.mReturn = (APISResponseResult)this.mMethodOnDoInBackground.invoke(null, new Object[]{arg});
		} catch (Exception e) {
			APISUtil.error(e);
			// Any invocation failure still produces a result object, so the callback always fires.
			if (this.mReturn == null) {
				this.mReturn = new APISResponseResult();
			}
			this.mReturn.setException(e);
		}

		// Execute the onPostExecute method in the UI thread.
		Handler handler = new Handler(Looper.getMainLooper());
		// The post sends the callback to the UI thread whatever thread runs the task.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPostExecute(mReturn.getAPISResult(), mReturn.getException());
			}
		});

		return mReturn.getAPISResult();
	}

	static APISResponseResult registUserOnDoInBackground(Object[] arg) throws Exception {
		String strLoginId = (String)arg[0];
		String strPassword = (String)arg[1];
		String strEmail = (String)arg[2];
		// Copying into a new map turns null data into an empty map, so APISUser never receives
		// null. A non-String key throws ClassCastException, which doInBackground reports.
		Map<String, Object> data = new HashMap<String, Object>();
		if(arg[3] != null) {
			Iterator<?> it= ((Map<?, ?>) arg[3]).entrySet().iterator();
			while(it.hasNext()) {
				Entry<?, ?> entry = (Entry<?, ?>) it.next();
				data.put((String)entry.getKey(), entry.getValue());
			}
		}

		APISResponseResult result = new APISResponseResult();
		try {
			APISResult apisResult = APISUser.registUser(strLoginId, strPassword, strEmail, data);
			result.setAPISResult(apisResult);
		} catch (APISException e) {
			// APIS errors and other exceptions are stored through different setters.
			result.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			result.setException(e);
		}
		return result;
	}

	static APISResponseResult updateUserOnDoInBackground(Object[] arg) throws Exception {
		String strPassword = (String)arg[0];
		String strEmail = (String)arg[1];
		Map<String, Object> data = new HashMap<String, Object>();
		if(arg[2] != null) {
			Iterator<?> it= ((Map<?, ?>) arg[2]).entrySet().iterator();
			while(it.hasNext()) {
				Entry<?, ?> entry = (Entry<?, ?>) it.next();
				data.put((String)entry.getKey(), entry.getValue());
			}
		}

		APISResponseResult result = new APISResponseResult();
		try {
			APISResult apisResult = APISUser.updateUser(strPassword, strEmail, data);
			result.setAPISResult(apisResult);
		} catch (APISException e) {
			result.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			result.setException(e);
		}
		return result;
	}

	static APISResponseResult getUserInformationOnDoInBackground(Object[] arg) throws Exception {
		String strUserId = (String)arg[0];

		APISResponseResult result = new APISResponseResult();
		try {
			APISResult apisResult = APISUser.getUserInformation(strUserId);
			result.setAPISResult(apisResult);
		} catch (APISException e) {
			result.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			result.setException(e);
		}
		return result;
	}

	static APISResponseResult getOwnInformationOnDoInBackground(Object[] arg) throws Exception {
		APISResponseResult result = new APISResponseResult();
		try {
			APISResult apisResult = APISUser.getOwnInformation();
			result.setAPISResult(apisResult);
		} catch (APISException e) {
			result.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			result.setException(e);
		}
		return result;
	}

	static APISResponseResult deleteUserEmailDataOnDoInBackground(Object[] arg) throws Exception {
		APISResponseResult result = new APISResponseResult();
		try {
			APISResult apisResult = APISUser.deleteUserEmailData();
			result.setAPISResult(apisResult);
		} catch (APISException e) {
			result.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			result.setException(e);
		}
		return result;
	}

	static APISResponseResult deleteUserOnDoInBackground(Object[] arg) throws Exception {
		APISResponseResult result = new APISResponseResult();
		try {
			APISResult apisResult = APISUser.deleteUser();
			result.setAPISResult(apisResult);
		} catch (APISException e) {
			result.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			result.setException(e);
		}
		return result;
	}

	static APISResponseResult loginOnDoInBackground(Object[] arg) throws Exception {
		String strLoginId = (String)arg[0];
		String strPassword = (String)arg[1];
		// A null Boolean would throw on unboxing; doInBackground catches it and reports it.
		Boolean bAutoLogin = (Boolean)arg[2];

		APISResponseResult result = new APISResponseResult();
		try {
			APISResult apisResult = APISUser.login(strLoginId, strPassword, bAutoLogin);
			result.setAPISResult(apisResult);
		} catch (APISException e) {
			result.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			result.setException(e);
		}
		return result;
	}

	static APISResponseResult loginViaSNSOnDoInBackground(Object[] arg) throws Exception {
		APISResponseResult result = new APISResponseResult();
		try {
			String providerId = (String)arg[0];
			JSONObject authData = (JSONObject)arg[1];
			Boolean autoLogin = (Boolean)arg[2];
			APISResult apisResult = APISUser.loginViaSNS(providerId, authData, autoLogin);
			result.setAPISResult(apisResult);
		} catch (APISException error) {
			result.setAPISException(error);
		} catch (Exception error) {
			APISUtil.error(error);
			result.setException(error);
		}
		return result;
	}

	static APISResponseResult autoLoginOnDoInBackground(Object[] arg) throws Exception {

		APISResponseResult result = new APISResponseResult();
		try {
			APISResult apisResult = APISUser.autoLogin();
			result.setAPISResult(apisResult);
		} catch (APISException e) {
			result.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			result.setException(e);
		}
		return result;
	}

	static APISResponseResult logoutOnDoInBackground(Object[] arg) throws Exception {

		APISResponseResult result = new APISResponseResult();
		try {
			APISResult apisResult = APISUser.logout();
			result.setAPISResult(apisResult);
		} catch (APISException e) {
			result.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			result.setException(e);
		}
		return result;
	}

}
