package com.talrora;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Push API runner.
 *
 */
public class APISPushTask extends AsyncTask<Object, Object, APISResult> {

    //PUSH API　Method Name
    private static final String METHOD_REGIST_REGISTRATION_ID = "registRegistrationIDOnDoInBackground";
    /**
     * Each name must match a static method of this class taking a single Object[];
     * setMethodOnDoInBackground looks it up by reflection.
     */
    private static final String METHOD_REMOVE_REGISTRATION_ID = "removeRegistrationIDOnDoInBackground";
    private static final String METHOD_SEND_OPENED = "sendOpenedOnDoInBackground";

    // Method object
    private Method mMethodOnDoInBackground;

    // Push task result
    private APISResponseResult mReturn = null;

    /**
     * Initialize the necessary parameters.
     * @param datastoreID Datastore ID. (Required)
     * @param applicationID Application ID. (Required)
     * @param applicationToken Application Token. (Required)
     * @param context Context. (Optional) If "context" is non-null, save the necessary parameters to the preferences.
     */
    public void initialize(String datastoreID, String applicationID, String applicationToken, Context context) {
        APISPush.initialize(datastoreID, applicationID, applicationToken, context);
    }

    /**
     * execute regist RegistrationID.
     */
    public void sendRegistrationID(String registrationID, Map<String, Object> attr) {
        // An AsyncTask runs only once, so each task object serves a single call of these methods.
        setMethodOnDoInBackground(METHOD_REGIST_REGISTRATION_ID);
        execute(registrationID, attr);
    }

    /**
     * execute delete RegistrationID.
     */
    public void removeRegistrationID() {
        setMethodOnDoInBackground(METHOD_REMOVE_REGISTRATION_ID);
        execute();
    }

    /**
     * execute send opened.
     * @param pushID push id.
     */
    public void sendOpened(int pushID) {
        setMethodOnDoInBackground(METHOD_SEND_OPENED);
        execute(pushID);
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
    protected final APISResult doInBackground(Object... arg) {
        try {
            // The argument array is wrapped so invoke passes it as the one Object[] parameter
            // instead of spreading it into separate arguments. The null target works because the
            // methods are static.
            mReturn = (APISResponseResult) mMethodOnDoInBackground.invoke(null, new Object[]{arg});
        } catch (Exception e) {
            APISUtil.error(e);
            // mReturn is null here when invoke itself failed, for example when a cast inside the
            // invoked method threw.
            if (mReturn == null) {
                mReturn = new APISResponseResult();
            }
            mReturn.setException(e);
        }

        // The two-argument onPostExecute is not an AsyncTask callback, so it is posted to the main
        // looper here. AsyncTask's own onPostExecute(APISResult) is a separate method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                onPostExecute(mReturn.getAPISResult(),mReturn.getException());
            }
        });

        // null when the call ended in an exception.
        return mReturn.getAPISResult();
    }

    /**
     * setMethodOnDoInBackground.
     * @param methodName method name.
     */
    void setMethodOnDoInBackground(String methodName){
        try {
            // If the name is not found, the field keeps its earlier value, which is null on a new
            // task. The resulting invoke failure is reported through doInBackground's catch.
            mMethodOnDoInBackground = APISPushTask.class.getDeclaredMethod(methodName, Object[].class);
        } catch (NoSuchMethodException e) {
            APISUtil.error(e);
        }
    }

    /**
     * registRegistrationID.
     * @param arg parameters.
     * @return APISResponseResult
     * @throws Exception
     */
    static APISResponseResult registRegistrationIDOnDoInBackground(Object[] arg) throws Exception {

        // The casts and the copy run outside the try, so a wrong argument type is reported through
        // doInBackground's catch.
        String registrationID = (String) arg[0];

        // Copies into a Map<String, Object>; a non-String key throws ClassCastException. Null
        // attributes leave the copy empty, which is sent as no attributes.
        Map<String, Object> attr = new HashMap<String, Object>();
        if (arg[1] != null) {
            for (Map.Entry<?,?> e : ((Map<?, ?>) arg[1]).entrySet()) {
                attr.put(((String) e.getKey()), e.getValue());
            }
        }

        APISResponseResult result = new APISResponseResult();

        try {
            result.setAPISResult(APISPush.sendRegistrationID(registrationID, attr));
        } catch (APISException e) {
            result.setAPISException(e);
        } catch (Exception e) {
            APISUtil.error(e);
            result.setException(e);
        }

        return result;
    }

    /**
     * removeRegistrationID.
     * @param arg parameters.
     * @return APISResponseResult
     * @throws Exception
     */
    static APISResponseResult removeRegistrationIDOnDoInBackground(Object[] arg) throws Exception {

        APISResponseResult result = new APISResponseResult();

        try {
            result.setAPISResult(APISPush.removeRegistrationID());
        } catch (APISException e) {
            result.setAPISException(e);
        } catch (Exception e) {
            APISUtil.error(e);
            result.setException(e);
        }

        return result;
    }

    /**
     * sendOpened.
     * @param arg parameters.
     * @return APISResponseResult
     * @throws Exception
     */
    static APISResponseResult sendOpenedOnDoInBackground(Object[] arg) throws Exception {

        // execute boxed the int to Integer, which is unboxed here.
        final int pushID = (Integer) arg[0];

        APISResponseResult result = new APISResponseResult();

        try {
            result.setAPISResult(APISPush.sendOpened(pushID));
        } catch (APISException e) {
            result.setAPISException(e);
        } catch (Exception e) {
            APISUtil.error(e);
            result.setException(e);
        }

        return result;
    }
}
