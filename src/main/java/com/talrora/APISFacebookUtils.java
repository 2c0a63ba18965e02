/*
 * Connects Facebook login to the library's user login. Initialization builds a
 * FacebookAuthenticationProvider from an app ID, either given directly or read from manifest
 * meta-data, and registers it with APISUser. This needs APIS.initialize to have set the
 * application context first. Each logIn overload configures the shared provider and runs a
 * FacebookLogInConnection in the background. Without ready-made authData, the task asks
 * APISUser.logInAuthenticate to run the provider's interactive flow; with authData, or once that
 * flow succeeds, it calls APISUser.logInAuthenticateEnd. The host Activity must forward its
 * results through finishAuthentication so the provider can complete the interactive flow.
 */
package com.talrora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook のアカウントをログインに利用するための機能を提供します。
 * 
 */
public class APISFacebookUtils {

    private static String TAG = APISFacebookUtils.class.getName();
    /**
     * The single provider shared by every call; each initialize replaces it, and it is null until
     * the first one.
     */
    private static FacebookAuthenticationProvider provider;
    /**
     * Set only after a provider has been registered; verifyClassInitialization checks it before
     * logIn and getSession.
     */
    private static boolean isInitialized;

    /**
     * AndroidManifest.xmlに記述されたmeta設定をもとにして、Facebook連携機能を初期化します。
     *
     * AndroidManifest.xmlのmeta-dataには(key=com.facebook.sdk.ApplicationId, value=<font color="red">Facebook App ID</font>)の設定が必要です。
     */
    public static void initialize() {
        verifyAPISInitialization();

        Context context = APIS.applicationContext;

        try {
            // GET_META_DATA is required for ApplicationInfo.metaData to be filled in.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = appInfo.metaData;
            String metaKey = "com.facebook.sdk.ApplicationId";
            // metaData is null when the application declares no meta-data at all, so that case
            // also counts as a missing app ID.
            String facebookAppId = (bundle == null) ? null : bundle.getString(metaKey);

            // This IllegalStateException is not caught below, since only NameNotFoundException is
            // handled, so it reaches the caller and isInitialized stays false.
            if (facebookAppId == null) {
                throw new IllegalStateException("meta-data definition " +
                        "(name='" + metaKey + "') not found in AndroidManifest.xml.");
            }

            provider = new FacebookAuthenticationProvider(context, facebookAppId);
            APISUser.registerAuthenticationProvider(provider);

            isInitialized = true;

        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged; isInitialized stays false, so a later logIn throws
            // IllegalStateException.
            Log.e(TAG, "Failed to initialize '" + APISFacebookUtils.class.getSimpleName() + "'.", e);
        }
    }

    /**
     * Facebook 連携機能を初期化します。
     *
     * @param facebookAppId Facebook App ID
     */
    public static void initialize(String facebookAppId) {
        verifyAPISInitialization();
        // The given app ID is passed on without checks; no manifest lookup is done.
        provider = new FacebookAuthenticationProvider(APIS.applicationContext, facebookAppId);
        APISUser.registerAuthenticationProvider(provider);
        isInitialized = true;
    }

    /**
     * Facebookアカウントを利用してAppiariesにログインします。<br>
     * (Activity request code = 64206, permissions = None)</p>
     *
     * @param activity          このリクエストを開始するActivity
     * @param autoLogin         自動ログインを有効にするか
     * @param callback          result
     */
    public static void logIn(Activity activity, boolean autoLogin, GenericCallback callback) {
        // No permissions and the request code Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE; the other
        // overloads differ only in which of these they let the caller choose.
        Collection<String> permissions = Collections.emptyList();
        logIn(permissions, activity, Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, autoLogin, callback);
    }

    /**
     * Facebookアカウントを利用してAppiariesにログインします。<br>
     * (permissions = None)</p>
     *
     * @param activity          このリクエストを開始するActivity
     * @param activityCode      Activity result code to use for requesting permissions from Facebook
     * @param autoLogin         自動ログインを有効にするか
     * @param callback          result
     */
    public static void logIn(Activity activity, int activityCode, boolean autoLogin, GenericCallback callback) {
        Collection<String> permissions = Collections.emptyList();
        logIn(permissions, activity, activityCode, autoLogin, callback);
    }

    /**
     * Facebookアカウントを利用してAppiariesにログインします。<br>
     * (Activity request code = 64206)</p>
     *
     * @param permissions        ログインに必要なFacebook Permissions
     * @param activity          このリクエストを開始するActivity
     * @param autoLogin         自動ログインを有効にするか
     * @param callback          result
     */
    public static void logIn(Collection<String> permissions, Activity activity, boolean autoLogin, GenericCallback callback) {
        logIn(permissions, activity, Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, autoLogin, callback);
    }

    /**
     * Facebookアカウントを利用してAppiariesにログインします。
     *
     * @param permissions        ログインに必要なFacebook Permissions
     * @param activity          このリクエストを開始するActivity
     * @param activityCode      Activity result code to use for requesting permissions from Facebook
     * @param autoLogin         自動ログインを有効にするか
     * @param callback          result
     */
    public static void logIn(Collection<String> permissions, Activity activity, int activityCode, boolean autoLogin, GenericCallback callback) {
        verifyClassInitialization();

        // These settings are stored on the shared provider, which reads them when it
        // authenticates.
        provider.setActivity(activity);
        provider.setActivityCode(activityCode);

        // A null collection becomes an empty one, so the provider never receives null permissions.
        if (permissions == null) {
            permissions = Collections.emptyList();
        }
        provider.setPermissions(permissions);
        FacebookLogInConnection logInConnection = new FacebookLogInConnection();
        // Passing null authData makes the background task take the interactive path through the
        // provider.
        logInConnection.setCallback(callback, null, autoLogin);
        logInConnection.execute();
    }

    /**
     * Facebookアカウントを利用してAppiariesにログインします。
     *
     * @param userId              ログインするFacebook User ID
     * @param accessToken        Facebook Access Token
     * @param expirationDate     Facebook Access Token expiration date
     * @param autoLogin           自動ログインを有効にするか
     * @param callback            result
     */
    public static void logIn(String userId, String accessToken, Date expirationDate, boolean autoLogin,
                             GenericCallback callback) {
        verifyClassInitialization();
        JSONObject authData = new JSONObject();
        try {
            // If getAuthData throws JSONException, authData stays the empty JSONObject, which is
            // non-null. The task then calls logInAuthenticateEnd with empty data rather than
            // starting the interactive flow.
            authData = provider.getAuthData(userId, accessToken, expirationDate);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
        FacebookLogInConnection logInConnection = new FacebookLogInConnection();
        logInConnection.setCallback(callback, authData, autoLogin);
        logInConnection.execute();
    }

    /**
     * Activity.onActivityResult() 発行時などのAPIS Facebook認証の終了処理を行います。
     * <p/>
     * __@headers</p>
     * <table border="1">
     * <tr><td>request code</td><td>&nbsp;request code&nbsp;</td><td>引数のためそのまま指定</td></tr>
     * <tr><td>result</td><td>&nbsp;result&nbsp;</td><td>引数のためそのまま指定</td></tr>
     * <tr><td>data</td><td>&nbsp;data&nbsp;</td><td>引数のためそのまま指定</td></tr>
     * </table>
     * ___</p>
     *
     * @param requestCode request code
     * @param resultCode  result
     * @param data        data
     */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any initialize are dropped.
        if (provider != null) {
            provider.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Facebook Session を取得します。<br>
     *
     * @return Facebook Session
     */
    public static Session getSession() {
        // Throws IllegalStateException when no initialize has succeeded.
        verifyClassInitialization();
        return provider.getSession();
    }

    /**
     * Runs the login off the UI thread. An AsyncTask executes only once, so each logIn creates a
     * new instance.
     */
    private static class FacebookLogInConnection extends AsyncTask<Void, Void, Void> {
        private GenericCallback callback;
        private JSONObject authData;
        private boolean autoLogin;

        @Override
        protected Void doInBackground(Void... params) {
            // Null authData means interactive login; otherwise the supplied data goes straight to
            // the user login.
            if (authData == null) {
                APISAuthenticationProvider.APISAuthenticationCallback authCallback = new APISAuthenticationProvider.APISAuthenticationCallback() {

                    @Override
                    public void onSuccess(JSONObject authData) {
                        // Passes the provider's authData on with the autoLogin flag and callback
                        // captured by this task.
                        APISUser.logInAuthenticateEnd(provider.getId(), authData, autoLogin, callback);
                    }

                    @Override
                    public void onCancel() {
                        Log.w("FacebookLogInConnection", "Authentication Canceled.");
                        // A null callback is allowed; the cancel is then only logged.
                        if (callback != null) {
                            callback.internalDone(null, new APISException("Authentication Canceled."));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // An exact "Operation canceled" message is treated as a user cancel, like
                        // onCancel.
                        if ("Operation canceled".equals(t.getMessage())) {
                            onCancel();
                        } else {
                            if (callback != null) {
                                callback.internalDone(null, new APISException(t));
                            }
                        }
                    }

                };
                // Returns once authentication has been started; the outcome arrives later through
                // authCallback.
                APISUser.logInAuthenticate(provider.getId(), authCallback);
            } else {
                APISUser.logInAuthenticateEnd(provider.getId(), authData, autoLogin, callback);
            }
            return null;
        }

        /**
         * Must be called before execute, because doInBackground reads these three fields.
         */
        private void setCallback(GenericCallback callback, JSONObject authData, boolean autoLogin) {
            this.callback = callback;
            this.authData = authData;
            this.autoLogin = autoLogin;
        }
    }

    /**
     * APIS が初期化されているかを検証します。
     *
     * @throws IllegalStateException
     */
    private static void verifyAPISInitialization() throws IllegalStateException {
        // applicationContext is set at the end of APIS.initialize, so this fails until that call
        // has finished.
        if (APIS.applicationContext == null) {
            throw new IllegalStateException("APIS is not yet initialized.");
        }
    }

    /**
     * APISFacebookUtils が初期化されているかを検証します。
     *
     * @throws IllegalStateException
     */
    private static void verifyClassInitialization() throws IllegalStateException {
        // Stays false after a failed manifest-based initialize as well as before any initialize.
        if (!isInitialized) {
            throw new IllegalStateException("APISFacebookUtils is not yet initialized.");
        }
    }

}
