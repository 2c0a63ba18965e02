/*
 * Runs the static APISFileData calls on an AsyncTask worker thread. A public method stores a
 * reflective Method for one of the static helpers below, then passes its own arguments to execute
 * as an Object array. doInBackground invokes that helper, which casts the arguments back, calls
 * APISFileData and collects the result or exception in an APISResponseResult. The outcome is
 * posted to the main looper and handed to the two-argument onPostExecute that subclasses override.
 * AsyncTask allows execute only once per instance, so each instance performs one operation, and
 * its helper must be chosen before execute.
 */
package com.talrora;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Talrora File Data access Task Class
 */
public class APISFileDataTask extends AsyncTask<Object, Object, APISResult> {

	/***** Internal variable *****/
	private Method mMethodOnDoInBackground;
	/**
	 * Written on the worker thread and read by the runnable posted to the main thread. It is null
	 * until the first doInBackground run.
	 */
	private APISResponseResult mReturn = null;

	/**
	 * Initiaize Talrora Library
	 *
	 * @see com.talrora.APISFileData#initialize(String, String, String, Context)
	 */
	public void initialize(final String datastoreID
			, final String applicationID, final String applicationToken, final Context context) {
		// Only forwards to APISFileData, whose base URL and token are static, so the call affects
		// every instance. It must come before any operation, because APISFileData throws when it
		// is not initialized.
		APISFileData.initialize(datastoreID, applicationID, applicationToken, context);
	}

	/**
	 * Register a file
	 *
	 * @see com.talrora.APISFileData#registData(String, String, String, byte[], String, String)
	 */
	public void registData(final String collectionID
			, final String objectName, final String filename, final byte[] data, final String strContentType, final String strTag) {
		// The name must match a static helper below that takes one Object[]. It is stored before
		// execute because doInBackground reads the field on the worker thread.
		setMethodOnDoInBackground("registDataOnDoInBackground");
		// This order fixes the indices the helper reads: 0 collection, 1 object name, 2 filename,
		// 3 bytes, 4 content type, 5 tags.
		execute(collectionID, objectName, filename, data, strContentType, strTag);
	}

	/**
	 * Put file
	 *
	 * @see com.talrora.APISFileData#putData(String, String, String, byte[], String, String)
	 */
	public void putData(final String collectionID
			, final String objectName, final String filename, final byte[] data, final String strContentType, final String strTag) {
		setMethodOnDoInBackground("putDataOnDoInBackground");
		execute(collectionID, objectName, filename, data, strContentType, strTag);
	}

	/**
	 * Update a file
	 *
	 * @see com.talrora.APISFileData#updateData(String, String, String, byte[], String, String)
	 */
	public void updateData(final String collectionID
			, final String objectName, final String filename, final byte[] data, final String strContentType, final String strTag) {
		setMethodOnDoInBackground("updateDataOnDoInBackground");
		execute(collectionID, objectName, filename, data, strContentType, strTag);
	}

	/**
	 * Delete a file
	 *
	 * @see com.talrora.APISFileData#deleteData(String, String)
	 */
	public void deleteData(final String collectionID, final String objectName) {
		setMethodOnDoInBackground("deleteDataOnDoInBackground");
		execute(collectionID, objectName);
	}

	/**
	 * Get a file
	 *
	 * @see com.talrora.APISFileData#getData(String, String)
	 */
	public void getData(final String collectionID, final String objectName) {
		setMethodOnDoInBackground("getDataOnDoInBackground");
		execute(collectionID, objectName);
	}

	/**
	 * Get list of files
	 *
	 * @see com.talrora.APISFileData#selectData(String, APISQueryCondition)
	 */
	public void selectData(final String collectionID
			, final APISQueryCondition condition) {
		setMethodOnDoInBackground("selectDataOnDoInBackground");
		// The condition travels as args[1] and is cast back to APISQueryCondition by the helper.
		execute(collectionID, condition);
	}

	/**
	 * Fetch a file
	 *
	 * @see com.talrora.APISFileData#fetchData(String, String)
	 */
	public void fetchData(final String collectionID
			, final String objectName) {
		setMethodOnDoInBackground("fetchDataOnDoInBackground");
		execute(collectionID, objectName);
	}

	/**
	 * Hook for subclasses, run on the main thread with the stored result and exception; this
	 * version does nothing. It is an overload, separate from AsyncTask's one-argument
	 * onPostExecute.
	 */
	protected void onPostExecute(APISResult result, APISException e) {
		;
	}


	@Override
	protected final APISResult doInBackground(Object... arg) {
		try {
			// The varargs array is wrapped so that reflection passes it as the single Object[]
			// parameter instead of spreading its elements. The receiver is null because the
			// helpers are static.
			mReturn = (APISResponseResult)mMethodOnDoInBackground.invoke(null, new Object[]{arg});
		} catch (Exception e) {
			// Reached when the reflective call itself fails. This happens when a helper's casts or
			// index reads throw, which arrive wrapped in InvocationTargetException, or when no
			// Method was set.
			APISUtil.error(e);
			// On a fresh instance a failed invoke never assigned mReturn, so an empty holder is
			// created to carry the exception.
			if (mReturn == null)
				mReturn = new APISResponseResult();
			mReturn.setException(e);
		}
		// Deliver the result on the UI thread
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// The runnable reads mReturn when it runs on the UI thread, not when it is posted.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onPostExecute(mReturn.getAPISResult(), mReturn.getException());
			}
		});
		return mReturn.getAPISResult();
	}


	void setMethodOnDoInBackground(String methodName) {
		try {
			// Matches by exact name and a single Object[] parameter. If nothing matches, the error
			// is only logged and the field keeps its previous value.
			mMethodOnDoInBackground = APISFileDataTask.class.getDeclaredMethod(methodName, Object[].class);
		} catch (NoSuchMethodException e) {
			APISUtil.error(e);
		}
	}
	static APISResponseResult registDataOnDoInBackground(Object[] args) throws Exception {
		// The casts sit outside the try. A wrong type or too few arguments therefore throws out of
		// the helper and is recorded by doInBackground.
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		final String filename = (String)args[2];
		final byte[] data = (byte[]) args[3];
		final String strContentType = (String)args[4];
		final String strTag = (String)args[5];
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISFileData.registData(collectionID, objectName, filename, data, strContentType, strTag));
		} catch (APISException e) {
			// APISFileData logs an APISException before rethrowing it, so here it is only stored,
			// apart from other failures.
			ret.setAPISException(e);
		} catch (Exception e) {
			// For example, a null data array fails on data.length in APISFileData before that
			// method's own try. The NullPointerException lands here and is stored as a plain
			// exception.
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult putDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		final String filename = (String)args[2];
		final byte[] data = (byte[]) args[3];
		final String strContentType = (String)args[4];
		final String strTag = (String)args[5];
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISFileData.putData(collectionID, objectName, filename, data, strContentType, strTag));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult updateDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		final String filename = (String)args[2];
		final byte[] data = (byte[]) args[3];
		final String strContentType = (String)args[4];
		final String strTag = (String)args[5];
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISFileData.updateData(collectionID, objectName, filename, data, strContentType, strTag));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult deleteDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISFileData.deleteData(collectionID, objectName));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult getDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISFileData.getData(collectionID, objectName));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult selectDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		// selectData calls makeConditionalExpressionQuery on this value outside its try. A null
		// condition therefore fails there and ends up in setException.
		final APISQueryCondition condition = (APISQueryCondition)args[1];
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISFileData.selectData(collectionID, condition));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
	static APISResponseResult fetchDataOnDoInBackground(Object[] args) throws Exception {
		final String collectionID = (String)args[0];
		final String objectName = (String)args[1];
		APISResponseResult ret = new APISResponseResult();
		try {
			ret.setAPISResult(APISFileData.fetchData(collectionID, objectName));
		} catch (APISException e) {
			ret.setAPISException(e);
		} catch (Exception e) {
			APISUtil.error(e);
			ret.setException(e);
		}
		return ret;
	}
}
