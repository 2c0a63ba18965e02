/*
 * Adapts APISTwitter to the authentication provider interface. authenticate starts the WebView
 * login, and when APISTwitter reports back, the caller's callback gets one of three outcomes. It
 * gets an auth data object built from the stored Twitter tokens and consumer credentials, an
 * error, or a cancel. mCurrentCallback tracks the attempt in progress; isCurrent both tests and
 * clears it, so each attempt reports once and results for a replaced attempt are dropped.
 */
package com.talrora;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter のアカウントでログインするための {@link APISAuthenticationProvider} です。
 */
class TwitterAuthenticationProvider implements APISAuthenticationProvider {

	/**
	 * Not final, because setContext swaps the context that the next authorize shows its dialog in.
	 */
	private Context mContext;
	private final APISTwitter mTwitter;
	// 認証中のコールバック (認証中でなければ null)
	private APISAuthenticationCallback mCurrentCallback;

	TwitterAuthenticationProvider(Context context, APISTwitter twitter) {
		mContext = context;
		mTwitter = twitter;
	}

	void setContext(Context context) {
		mContext = context;
	}

	/**
	 * loginViaSNS で送信する認証データを作成します。
	 */
	JSONObject getAuthData(String id, String screenName, String authToken, String authTokenSecret) throws JSONException {
		JSONObject authData = new JSONObject();
		authData.put("id", id);
		authData.put("screen_name", screenName);
		authData.put("auth_token", authToken);
		authData.put("auth_token_secret", authTokenSecret);
		authData.put("consumer_key", mTwitter.getConsumerKey());
		authData.put("consumer_secret", mTwitter.getConsumerSecret());
		return authData;
	}

	@Override
	public String getId() {
		return "twitter";
	}

	@Override
	public synchronized void authenticate(final APISAuthenticationCallback callback) {
		// Ends any attempt still running with onCancel before this one takes over.
		cancel();
		mCurrentCallback = callback;
		mTwitter.authorize(mContext, new APISProviderCallback() {
			@Override
			public void onSuccess(Object result) {
				if (!isCurrent(callback)) {
					return;
				}
				try {
					// Reads the values APISTwitter stored just before calling onSuccess; the
					// result argument itself is not used.
					callback.onSuccess(getAuthData(mTwitter.getUserId(), mTwitter.getScreenName(),
							mTwitter.getAuthToken(), mTwitter.getAuthTokenSecret()));
				} catch (JSONException e) {
					callback.onError(e);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if (isCurrent(callback)) {
					callback.onError(error);
				}
			}

			@Override
			public void onCancel() {
				if (isCurrent(callback)) {
					callback.onCancel();
				}
			}
		});
	}

	/**
	 * callback が認証中のものであれば、認証を終了して true を返します。
	 */
	private synchronized boolean isCurrent(APISAuthenticationCallback callback) {
		if (callback != mCurrentCallback) {
			return false;
		}
		mCurrentCallback = null;
		return true;
	}

	@Override
	public void deauthenticate() {
		logOut();
	}

	@Override
	public boolean restoreAuthentication(JSONObject authData) {
		// Requires only id and auth_token; the screen name and secret are not checked.
		return authData != null && authData.has("id") && authData.has("auth_token");
	}

	@Override
	public synchronized void cancel() {
		APISAuthenticationCallback callback = mCurrentCallback;
		// isCurrent clears the field, so this cancel is delivered at most once.
		if (callback != null && isCurrent(callback)) {
			callback.onCancel();
		}
	}

	@Override
	public void logOut() {
		mTwitter.logOut();
	}
}
