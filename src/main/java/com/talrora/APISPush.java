package com.talrora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talrora.richpush.APISDialogActivity;

import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Static entry points for push registration. Every request method depends on initialize, because
 * the three request URLs are only set there.
 */
public class APISPush extends APISBase {

    private static String mRegistWebURL;
    private static String mRemoveWebURL;
    private static String mSendOpenedWebURL;

    /**
     * Initialize the necessary parameters.
     * @param datastoreID Datastore ID. (Required)
     * @param applicationID Application ID. (Required)
     * @param applicationToken Application Token. (Required)
     * @param context Context. (Optional) If "context" is non-null, save the necessary parameters to the preferences.
     */
    public static void initialize(String datastoreID, String applicationID, String applicationToken, Context context) {

        // Base setup runs before the URLs are built. The isInitialized check used by each request
        // method comes from APISBase.
        APISBase.initialize(applicationToken, context);

        // Web API
        mRegistWebURL = SERVER_URL + "/" + TALRORA_VERSION + "/push/gcm/" + datastoreID + "/" + applicationID + "/_target?proc=put";
        mRemoveWebURL = SERVER_URL + "/" + TALRORA_VERSION + "/push/gcm/" + datastoreID + "/" + applicationID + "/_target?proc=delete";
        mSendOpenedWebURL = SERVER_URL + "/" + TALRORA_VERSION + "/push/analytics/" + datastoreID + "/" + applicationID + "/_open?proc=put";
    }

    /**
     * Register device token to receive a push notify.
     * @param registrationID Registration ID. (Required)
     * @param attr An attribute of the registration. (Optional)
     * @return APISResult Data result.
     * @throws APISException
     */
    public static APISResult sendRegistrationID(String registrationID, Map<String, Object> attr) throws APISException {
        // The request URLs are only assigned by initialize, so calls are refused with an
        // APISException until then.
        if (!isInitialized()) {
            throw new APISException("Talrora class not initialized.");
        }

        // A registration ID and attributes equal to what the last 204 response stored are not sent
        // again.
        boolean bSame = false;
        try {
            bSame = isSameAsSaved(registrationID, attr);
        } catch (APISException e) {
            APISUtil.error(e);
            throw e;
        } catch (Exception e) {
            APISUtil.error(e);
            throw new APISException(e);
        }

        // A skipped call returns a locally made 204 with an empty message. That is the same code a
        // real success returns, so callers see no difference.
        if (bSame) {
            APISUtil.debug("skip sendDeviceToken.");
            APISResult res = new APISResult();
            res.setResponseCode(204);
            return res;
        }

        HttpPost post = new HttpPost(mRegistWebURL);
        addHttpHeaders4Talrora(post);

        // body part
        JsonMap data = new JsonMap();
        data.put("regid", registrationID);
        // The "attr" key is left out of the body when attr is null or empty.
        if (attr != null && attr.size() > 0) {
            data.put("attr", attr);
        }

        APISResult response = null;
        try {
            String json = data.toJson();
            APISUtil.debug(json);
            post.setEntity(new StringEntity(json, "UTF-8"));
            response = executeRequest(post);
            // Only a 204 stores the pair locally. Any other code keeps the previous saved state,
            // so the next call with this pair is sent instead of skipped.
            if (204 == response.getResponseCode()) {
                saveRegist(registrationID, attr);
            }
            APISUtil.debug("code:" + response.getResponseCode() + ",res:" + response.getResponseMessage());
            return response;
        } catch (APISException e) {
            APISUtil.error(e);
            throw e;
        } catch (Exception e) {
            APISUtil.error(e);
            throw new APISException(e);
        }
    }

    /**
     * Remove device token from push target if this device have unregistered.
     * @return APISResult Data result.
     * @throws APISException
     */
    public static APISResult removeRegistrationID() throws APISException {
        if (!isInitialized()) {
            throw new APISException("Talrora class not initialized.");
        }

        HttpPost post = new HttpPost(mRemoveWebURL);
        addHttpHeaders4Talrora(post);

        // body part
        JsonMap data = new JsonMap();
        // Read from preferences; null if nothing was saved or no preferences are available.
        data.put("regid", getRegistrationID());

        APISResult response = null;
        try {
            String json = data.toJson();
            APISUtil.debug(json);
            post.setEntity(new StringEntity(json));
            response = executeRequest(post);
            // Clearing on 204 means a later sendRegistrationID with the same ID reaches the server
            // again.
            if (204 == response.getResponseCode()) {
                clearRegist();
            }
            APISUtil.debug("code:" + response.getResponseCode() + ",res:" + response.getResponseMessage());
            return response;
        } catch (APISException e) {
            APISUtil.error(e);
            throw e;
        } catch (Exception e) {
            APISUtil.error(e);
            throw new APISException(e);
        }
    }

    /**
     * Send opened a push notification
     * @param pushID Push id. (Required)
     * @return APISResult Data result.
     * @throws APISException
     */
    public static APISResult sendOpened(int pushID) throws APISException {
        if (!isInitialized()) {
            throw new APISException("Talrora class not initialized.");
        }

        // API
        HttpPost post = new HttpPost(mSendOpenedWebURL);
        addHttpHeaders4Talrora(post);

        // body part
        JsonMap data = new JsonMap();
        data.put("pushId", pushID);
        // deviceId is the saved registration ID, null when none was saved. deviceType matches the
        // gcm path used for registration.
        data.put("deviceId", getRegistrationID());
        data.put("deviceType", "gcm");

        APISResult response = null;
        try {
            String json = data.toJson();
            APISUtil.debug(json);
            post.setEntity(new StringEntity(json));
            response = executeRequest(post);
            APISUtil.debug("code:" + response.getResponseCode() + ",res:" + response.getResponseMessage());
            return response;
        } catch (APISException e) {
            APISUtil.error(e);
            throw e;
        } catch (Exception e) {
            APISUtil.error(e);
            throw new APISException(e);
        }
    }

    /**
     * Show rich push page.
     */
    public static void showPushDialog(String datastoreID, String applicationID, String applicationToken, Context context, Intent intent) {
        // Lets the dialog open before initialize has been called, using the credentials passed
        // here.
        if (!isInitialized()) {
            initialize(datastoreID, applicationID, applicationToken, context);
        }

        Intent i = new Intent(context, APISDialogActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        // Android requires this flag for startActivity from a context that is not an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // All extras of the incoming intent are handed on to APISDialogActivity.
        i.putExtras(intent);
        context.startActivity(i);
    }

    protected static String getRegistrationID() {
        if (getAPISSharedPreferences() == null) {
            return null;
        }
        return getAPISSharedPreferences().getString("apis_registrationID", null);
    }

    protected static void saveRegist(String registrationID, Map<?, ?> attr) throws Exception {
        // With no preferences nothing is stored, so isSameAsSaved returns false and every
        // registration is sent.
        if (getAPISSharedPreferences() == null) {
            return;
        }
        SharedPreferences.Editor editor = getAPISSharedPreferences().edit();
        editor.putString("apis_registrationID", registrationID);

        // Attributes are kept as a JSON string under "apis_attr" so isSameAsSaved can compare them
        // later. Null attributes are kept as "{}".
        JsonMap map = (attr == null) ? new JsonMap() : new JsonMap(attr);
        String jsonString = map.toJson();
        editor.putString("apis_attr", jsonString);
        // apply writes to disk asynchronously. The in-memory preferences already hold the new
        // values for the next read.
        editor.apply();
    }

    protected static void clearRegist() {
        if (getAPISSharedPreferences() == null) {
            return;
        }
        SharedPreferences.Editor editor = getAPISSharedPreferences().edit();
        editor.remove("apis_registrationID");
        editor.remove("apis_attr");
        editor.apply();
    }

    /**
     * True only when the ID equals the saved one and each entry of attrs equals the saved value
     * under the same key. Saved keys absent from attrs are not compared, and an empty or null
     * attrs with the same ID counts as the same.
     */
    protected static boolean isSameAsSaved(String registrationID, Map<?, ?> attrs) throws Exception {
        if (getAPISSharedPreferences() == null) {
            return false;
        }
        if (!registrationID.equals(getRegistrationID())) {
            return false;
        }

        // "{}" when no attributes were saved, so any non-empty attrs compares unequal.
        String jsonString = getAPISSharedPreferences().getString("apis_attr", "{}");

        Map<?, ?> savedAttrs = new JsonMap(jsonString);
        if (attrs == null) {
            return true;
        }
        for (Map.Entry<?, ?> e : attrs.entrySet()) {
            Object attr = attrs.get(e.getKey());
            Object savedAttr = savedAttrs.get(e.getKey());
            if (!attr.equals(savedAttr)) {
                return false;
            }
        }
        return true;
    }
}
