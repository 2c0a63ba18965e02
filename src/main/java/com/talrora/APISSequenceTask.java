package com.talrora;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Sequence API runner.
 *
 */
public class APISSequenceTask extends AsyncTask<Object, Object, APISResult> {

    //Sequence API　Method Name
    private static final String METHOD_ADD_SEQUENCE = "addSequenceOnDoInBackground";
    /**
     * Each name must match a static method of this class taking a single Object[]; they are looked
     * up by reflection.
     */
    private static final String METHOD_GET_SEQUENCE_VALUE = "getSequenceValueOnDoInBackground";

    // Method object
    private  Method mMethodOnDoInBackground;

    // Sequence result
    private APISResponseResult mReturn = null;

    /**
     * Initialize the necessary parameters.
     * @param datastoreID Datastore ID. (Required)
     * @param applicationID Application ID. (Required)
     * @param strAppliToken Application Token. (Required)
     * @param context Context. (Optional) If "context" is non-null, save the necessary parameters to the preferences.
     */
    public void initialize(String datastoreID, String applicationID, String strAppliToken, Context context) {
        APISSequence.initialize(datastoreID, applicationID, strAppliToken, context);
    }

    /**
     * execute Sequence addSequence.
     * @param strCollectionId collectionId.
     * @param lvalue value.
     */
    public void addSequence(String strCollectionId, Long lvalue) {
        // An AsyncTask runs only once, so each task object serves a single call.
        setMethodOnDoInBackground(METHOD_ADD_SEQUENCE);
        // lvalue is cast back to Long in addSequenceOnDoInBackground; a null value passes the cast
        // and reaches addSequence as null.
        execute(strCollectionId, lvalue);
    }

    /**
     * execute Sequence getSequenceValue.
     * @param strCollectionId collectionId.
     */
    public void getSequenceValue(String strCollectionId) {
        setMethodOnDoInBackground(METHOD_GET_SEQUENCE_VALUE);
        execute(strCollectionId);
    }

    /**
     * Callback method for post-processing.
     * @param response APISResult
     * @param exception APISException
     */
    protected void onPostExecute(APISResult response, APISException exception) {
      // Override me.
    }

    /**
     * {@inheritDoc}
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected APISResult doInBackground(Object... arg) {
        try {
            // Wrapped so invoke passes the array as the one Object[] parameter. The null target
            // works because the methods are static.
            mReturn = (APISResponseResult) mMethodOnDoInBackground.invoke(null, new Object[]{arg});
        } catch (Exception e) {
            APISUtil.error(e);
            if (mReturn == null) {
                mReturn = new APISResponseResult();
            }
            mReturn.setException(e);

        }

        // The two-argument callback is posted to the main looper; AsyncTask's own
        // onPostExecute(APISResult) is separate. This doInBackground is not final, so an override
        // replaces this dispatch.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                onPostExecute(mReturn.getAPISResult(),mReturn.getException());
            }
        });

        return mReturn.getAPISResult();
    }

    /**
     * setMethodOnDoInBackground.
     * @param methodName method name.
     */
    void setMethodOnDoInBackground(String methodName){
        try {
            // If lookup fails, the field keeps its earlier value, which is null on a new task. The
            // invoke failure is then reported through onPostExecute.
            mMethodOnDoInBackground = APISSequenceTask.class.getDeclaredMethod(methodName, Object[].class);
        } catch (NoSuchMethodException e) {
            APISUtil.error(e);
        }
    }

    /**
     * addSequence.
     * @param arg parameters.
     * @return APISResponseResult
     * @throws Exception
     */
    static APISResponseResult addSequenceOnDoInBackground(Object[] arg) throws Exception {

        // The casts run outside the try, so a wrong argument type is reported through
        // doInBackground's catch.
        final String strCollectionId = (String) arg[0];
        final Long lvalue = (Long) arg[1];

        APISResponseResult result = new APISResponseResult();

        try {
            result.setAPISResult(APISSequence.addSequence(strCollectionId, lvalue));
        } catch (APISException e) {
            result.setAPISException(e);
        } catch (Exception e) {
            APISUtil.error(e);
            result.setException(e);
        }

        return result;
    }

    /**
     * getSequenceValue.
     * @param arg parameters.
     * @return APISResponseResult
     * @throws Exception
     */
    static APISResponseResult getSequenceValueOnDoInBackground(Object[] arg) throws Exception {

        final String strCollectionId = (String) arg[0];

        APISResponseResult result = new APISResponseResult();

        try {
            result.setAPISResult(APISSequence.getSequenceValue(strCollectionId));
        } catch (APISException e) {
            result.setAPISException(e);
        } catch (Exception e) {
            APISUtil.error(e);
            result.setException(e);
        }

        return result;
    }
}
