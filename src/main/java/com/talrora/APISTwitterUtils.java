package com.talrora;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide a set of utilities for using APIS with Twitter.
 */
public class APISTwitterUtils {

    private static TwitterAuthenticationProvider provider;
    private static APISTwitter twitter;
    private static boolean isInitialized = false;

    private static String TAG = APISTwitterUtils.class.getName();

    /**
     * Initialize the <i>APISTwitterUtils</i> class with required Twitter settings.
     *
     * @param consumerKey Consumer Key
     * @param consumerSecret Consumer Secret
     */
    public static void initialize(final String consumerKey, final String consumerSecret) {
        // Must run first: the provider below is built with APIS.applicationContext, so APIS has to
        // be initialized before this class.
        verifyAPISInitialization();
        twitter = new APISTwitter(consumerKey, consumerSecret);
        provider = new TwitterAuthenticationProvider(APIS.applicationContext, twitter);
        APISUser.registerAuthenticationProvider(provider);
        // Set only after the provider is registered with APISUser; both logIn methods throw
        // IllegalStateException until then.
        isInitialized = true;
    }

    /**
     * Initiates LogIn via Twitter.
     *
     * @param context the context.
     * @param autoLogin wether to automatically logged in to subsequent operations
     */
    public static void logIn(Context context, final boolean autoLogin, final GenericCallback callback) {
        verifyClassInitialization();
        // The provider uses the context from this call, so it is reset on every log-in before
        // authentication starts.
        provider.setContext(context);
        // On success the provider's auth data goes to logInAuthenticateEnd, which sends it to the
        // server on a background task and reports through the callback.
        APISUser.logInAuthenticate(provider.getId(), new APISAuthenticationProvider.APISAuthenticationCallback() {
            @Override
            public void onSuccess(JSONObject authData) {
                APISUser.logInAuthenticateEnd(provider.getId(), authData, autoLogin, callback);
            }

            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.internalDone(null, new APISException(error));
                }
            }

            // Cancelling logs a warning and reports the cancel to the callback as an error.
            @Override
            public void onCancel() {
                Log.w(TAG, "Authentication Canceled.");
                if (callback != null) {
                    callback.internalDone(null, new APISException("Authentication Canceled."));
                }
            }
        });
    }

    /**
     * Inject Twitter authentication data for logging in.
     *
     * @param twitterId Authenticated Twitter UserID
     * @param screenName Authenticated Twitter ScreenName
     * @param authToken Twitter auth_token
     * @param authTokenSecret Twitter auth_token_secret
     * @param autoLogin wether to automatically logged in to subsequent operations
     * @param callback callback on complete
     */
    public static void logIn(final String twitterId, final String screenName, final String authToken,
            final String authTokenSecret, final boolean autoLogin, final GenericCallback callback) {
        verifyClassInitialization();
        try {
            // A JSONException from building the auth data goes to the callback instead of being
            // thrown.
            JSONObject authData = provider.getAuthData(twitterId, screenName, authToken, authTokenSecret);
            APISUser.logInAuthenticateEnd(provider.getId(), authData, autoLogin, callback);
        } catch (JSONException error) {
            if (callback != null) {
                callback.internalDone(null, new APISException(error));
            }
        }
    }

    private static void verifyAPISInitialization() throws IllegalStateException {
        if (APIS.applicationContext == null) {
            throw new IllegalStateException("APIS is not yet initialized.");
        }
    }

    private static void verifyClassInitialization() throws IllegalStateException {
        if (isInitialized == false) {
            throw new IllegalStateException("APISTwitterUtils is not yet initialized.");
        }
    }
}
