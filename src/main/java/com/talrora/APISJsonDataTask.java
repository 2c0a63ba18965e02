/*
 * Runs the static APISJsonData calls on an AsyncTask worker thread, in the same way as the file
 * task. A public method picks a static helper by name through reflection and hands its arguments
 * to execute. doInBackground invokes the helper, stores the result or exception in an
 * APISResponseResult, and posts it to the two-argument onPostExecute on the main thread. Map
 * arguments are copied into a typed map before the call. All three delete overloads share one
 * helper, which tells them apart by argument count and by the type of the second argument.
 */
package com.talrora;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Talrora JSON Data access Task Class
 */
public class APISJsonDataTask extends AsyncTask<Object, Object, APISResult> {

	/***** Internal variable *****/
	private Method mMethodOnDoInBackground;
	/**
	 * Filled on the worker thread and read by the main-thread runnable. It is null until the first
	 * run.
	 */
	private APISResponseResult mReturn = null;

	/**
	 * Initiaize Talrora Library
	 *
	 * @see com.talrora.APISJsonData#initialize(String, String, String, Context)
	 */
	public void initialize(final String datastoreID
			, final String applicationID, final String applicationToken, final Context context) {
		// Forwards to APISJsonData, whose setup is static and shared. It must run before any
		// operation, and it does not start the task.
		APISJsonData.initialize(datastoreID, applicationID, applicationToken, context);
	}

	/**
	 * Register a JSON data
	 *
	 * @see com.talrora.APISJsonData#registJsonData(String, String, Map)
	 */
	public void registJsonData(final String collectionID, final String objectName, final Map<String, Object> data) {
		// The name is stored first because doInBackground reads it after execute starts the
		// worker.
		setMethodOnDoInBackground("registJsonDataOnDoInBackground");
		// The helper reads index 0 as the collection, 1 as the object name and 2 as the map.
		execute(collectionID, objectName, data);
	}

	/**
	 * Put a JSON data
	 *
	 * @see com.talrora.APISJsonData#putJsonData(String, String, Map)
	 */
	public void putJsonData(final String collectionID, final String objectName, final Map<String, Object> data) {
		setMethodOnDoInBackground("putJsonDataOnDoInBackground");
		execute(collectionID, objectName, data);
	}

	/**
	 * Update a JSON data
	 *
	 * @see com.talrora.APISJsonData#updateJsonData(String, String, Map)
	 */
	public void updateJsonData(final String collectionID, final String objectName, final Map<String, Object> data) {
		setMethodOnDoInBackground("updateJsonDataOnDoInBackground");
		execute(collectionID, objectName, data);
	}

	/**
	 * Delete a JSON data
	 *
	 * @see com.talrora.APISJsonData#deleteJsonData(String, String)
	 */
	public void deleteJsonData(final String collectionID, final String objectName) {
		// Each delete overload stores the same helper name. Only the arguments passed to execute
		// decide which APISJsonData overload runs.
		setMethodOnDoInBackground("deleteJsonDataOnDoInBackground");
		execute(collectionID, objectName);
	}

	/**
	 * Delete a field of JSON data
	 *
	 * @see com.talrora.APISJsonData#deleteJsonData(String, String, String)
	 */
	public void deleteJsonData(final String collectionID, final String objectName, final String fieldName) {
		setMethodOnDoInBackground("deleteJsonDataOnDoInBackground");
		execute(collectionID, objectName, fieldName);
	}

	/**
	 * Delete JSON data matching a condition
	 *
	 * @see com.talrora.APISJsonData#deleteJsonData(String, APISQueryCondition)
	 */
	public void deleteJsonData(final String collectionID, final APISQueryCondition condition) {
		setMethodOnDoInBackground("deleteJsonDataOnDoInBackground");
		// The condition takes the place of the object name in args[1], where the helper's
		// instanceof test picks it out.
		execute(collectionID, condition);
	}

	/**
	 * Get a JSON data
	 *
	 * @see com.talrora.APISJsonData#getJsonData(String, String)
	 */
	public void getJsonData(final String collectionID, final String objectName) {
		setMethodOnDoInBackground("getJsonDataOnDoInBackground");
		execute(collectionID, objectName);
	}

	/**
	 * Select JSON data
	 *
	 * @see com.talrora.APISJsonData#selectJsonData(String, APISQueryCondition)
	 */
	public void selectJsonData(final String collectionID, final APISQueryCondition condition) {
		setMethodOnDoInBackground("selectJsonDataOnDoInBackground");
		execute(collectionID, condition);
	}

	/**
	 * Hook for subclasses, run on the main thread with the stored result and exception; this
	 * version does nothing. It is separate from AsyncTask's one-argument onPostExecute.
	 */
	protected void onPostExecute(APISResult result, APISException e) {
		;
	}


	@Override
	protected final APISResult doInBackground(Object... arg) {
		try {
			// Wrapping arg makes reflection pass the whole varargs array as the helper's one
			// Object[] parameter. The null receiver fits the static helpers.
			mReturn = (APISResponseResult)mMethodOnDoInBackground.invoke(null, new Object[]{arg});
		} catch (Exception e) {
			// Catches failures of the reflective call itself, such as a missing Method or casts in
			// a helper throwing, which reflection wraps.
			APISUtil.error(e);
			// A failed invoke leaves mReturn unassigned, so a fresh instance needs an empty holder
			// for the exception.
			if (mReturn == null)
				mReturn = new APISResponseResult();
			mReturn.setException(e);
		}
		// Deliver the result on the UI thread
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs later on the UI thread and reads whatever mReturn holds at that moment.
				onPostExecute(mReturn.getAPISResult(), mReturn.getException());
			}
		});
		return mReturn.getAPISResult();
	}


	void setMethodOnDoInBackground(String methodName) {
		try {
			// Lookup needs the exact name and one Object[] parameter. A miss is only logged and
			// leaves the previous Method in place.
			mMethodOnDoInBackground = APISJsonDataTask.class.getDeclaredMethod(methodName, Object[].class);
		} catch (NoSuchMethodException e) {
			APISUtil.error(e);
		}
	}
	static APISResponseResult registJsonDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		// The map arrives as a plain Object, so its entries are copied into a new Map<String,
		// Object>. Each key is cast to String, and a non-String key throws before the try, where
		// doInBackground records it.
		final Map<String, Object> data = new HashMap<String, Object>();
		for (Map.Entry<?,?> e : ((Map<?,?>)args[2]).entrySet()) {
			data.put((String)e.getKey(), e.getValue());
		}
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISJsonData.registJsonData(collectionID, objectName, data));
		} catch (APISException e) {
			// APISException is stored on its own path; any other exception is logged and stored as
			// a plain exception.
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult putJsonDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		final Map<String, Object> data = new HashMap<String, Object>();
		for (Map.Entry<?,?> e : ((Map<?,?>)args[2]).entrySet()) {
			data.put((String)e.getKey(), e.getValue());
		}
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISJsonData.putJsonData(collectionID, objectName, data));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult updateJsonDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		final Map<String, Object> data = new HashMap<String, Object>();
		for (Map.Entry<?,?> e : ((Map<?,?>)args[2]).entrySet()) {
			data.put((String)e.getKey(), e.getValue());
		}
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISJsonData.updateJsonData(collectionID, objectName, data));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult deleteJsonDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		// A String second argument is an object name, and an APISQueryCondition becomes cond;
		// anything else leaves both null. Example: deleteJsonData("c", cond) gives args.length 2
		// with cond set, so the condition branch runs.
		final String objectName = (args[1] instanceof String) ? (String)args[1] : null;
		final APISQueryCondition cond = (args[1] instanceof APISQueryCondition) ? (APISQueryCondition)args[1] : null;
		// The cast applies only with three arguments, and it may yield null when the caller passed
		// a null field name.
		final String fieldName = (args.length > 2) ? (String)args[2] : null;
		APISResponseResult ret = new APISResponseResult();
		// Field deletion is checked first, by argument count, so a null fieldName passed to the
		// three-argument overload still deletes a field and never the whole object.
		if (args.length > 2) {
			try {
				ret.setAPISResult(APISJsonData.deleteJsonData(collectionID, objectName, fieldName));
			} catch (APISException e) {
				ret.setAPISException(e);
			} catch (Exception e) {
				APISUtil.error(e);
				ret.setException(e);
			}
			return ret;
		} else if (cond != null) {
			try {
				ret.setAPISResult(APISJsonData.deleteJsonData(collectionID, cond));
			} catch (APISException e) {
				ret.setAPISException(e);
			} catch (Exception e) {
				APISUtil.error(e);
				ret.setException(e);
			}
			return ret;

		}
		// Reached with two arguments and no condition, so the whole object is deleted. A null name
		// passed as the second argument arrives here as objectName null.
		try {
			ret.setAPISResult(APISJsonData.deleteJsonData(collectionID, objectName));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult getJsonDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISJsonData.getJsonData(collectionID, objectName));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult selectJsonDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		// A null condition is passed through unchanged; the helper does not check it before
		// calling APISJsonData.
		final APISQueryCondition condition = (APISQueryCondition)args[1];
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISJsonData.selectJsonData(collectionID, condition));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
}
