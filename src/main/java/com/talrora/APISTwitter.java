/*
 * Runs Twitter's three-step OAuth 1.0a login with the signpost library. authorize fetches a
 * request token off the main thread, and showAuthorizeDialog opens the returned authorize URL in a
 * WebView dialog and watches for the callback URL. retrieveAccessToken then trades the verifier
 * for an access token in a second background task. The consumer and provider are created once per
 * authorize call and passed through every step, because the access step must use the same pair. On
 * success the user ID, screen name and token pair are kept in fields and this object is passed to
 * onSuccess; logOut clears them.
 */
package com.talrora;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Twitter の OAuth 1.0a ログインを行います。
 * request token を取得し、WebView のダイアログでユーザに認可してもらい、access token を取得します。
 * Twitter のエンドポイントはシステムプロパティ talrora.twitter.url で別のサーバーを指定できます。
 */
class APISTwitter {

	/**
	 * Read once when the class loads, so the property has to be set before then to take effect.
	 */
	static final String TWITTER_URL = System.getProperty("talrora.twitter.url", "https://api.twitter.com");
	/**
	 * A custom scheme that only marks the redirect ending the dialog; shouldOverrideUrlLoading
	 * intercepts it instead of loading it.
	 */
	static final String CALLBACK_URL = "apis-twitter://callback";

	private final String mConsumerKey;
	private final String mConsumerSecret;
	/**
	 * These four stay null until an access token is retrieved, and become null again after logOut.
	 */
	private String mUserId;
	private String mScreenName;
	private String mAuthToken;
	private String mAuthTokenSecret;

	APISTwitter(String consumerKey, String consumerSecret) {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}

	String getConsumerKey() {
		return mConsumerKey;
	}

	String getConsumerSecret() {
		return mConsumerSecret;
	}

	String getUserId() {
		return mUserId;
	}

	String getScreenName() {
		return mScreenName;
	}

	String getAuthToken() {
		return mAuthToken;
	}

	String getAuthTokenSecret() {
		return mAuthTokenSecret;
	}

	/**
	 * 取得したトークンを破棄します。
	 */
	void logOut() {
		mUserId = null;
		mScreenName = null;
		mAuthToken = null;
		mAuthTokenSecret = null;
	}

	/**
	 * ユーザに Twitter で認可してもらいます。成功すると onSuccess にこのオブジェクトを渡します。
	 * ダイアログを閉じた場合は onCancel を呼びます。
	 * @param context ダイアログを表示するコンテキスト
	 * @param callback 結果 (メインスレッドで呼ばれます)
	 */
	void authorize(final Context context, final APISAuthenticationProvider.APISProviderCallback callback) {
		final OAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecret);
		final OAuthProvider provider = new CommonsHttpOAuthProvider(TWITTER_URL + "/oauth/request_token",
				TWITTER_URL + "/oauth/access_token", TWITTER_URL + "/oauth/authorize");
		// The request-token call does network I/O, so it runs in doInBackground. Returning Object
		// lets an Exception come back the same way, to be sorted out in onPostExecute on the main
		// thread.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return provider.retrieveRequestToken(consumer, CALLBACK_URL);
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof Exception) {
					callback.onFailure((Exception) result);
				} else {
					// On success, retrieveRequestToken's result is the authorize URL to show.
					showAuthorizeDialog(context, (String) result, consumer, provider, callback);
				}
			}
		}.execute();
	}

	private void showAuthorizeDialog(Context context, String authorizeUrl, final OAuthConsumer consumer,
			final OAuthProvider provider, final APISAuthenticationProvider.APISProviderCallback callback) {
		final Dialog dialog = new Dialog(context);
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL, such as Twitter's own sign-in pages, loads in the WebView as
				// usual.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				// The cancel listener is cleared before dismissing, so only the outcome chosen
				// below reaches the callback.
				dialog.setOnCancelListener(null);
				dialog.dismiss();
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// A callback redirect without oauth_verifier is reported as a cancel, not a
				// failure.
				if (verifier == null) {
					// 認可されなかった (denied)
					callback.onCancel();
				} else {
					retrieveAccessToken(verifier, consumer, provider, callback);
				}
				return true;
			}
		});
		// Leaving the dialog before the callback URL is reached counts as a cancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				callback.onCancel();
			}
		});
		dialog.setContentView(webView);
		webView.loadUrl(authorizeUrl);
		dialog.show();
	}

	private void retrieveAccessToken(final String verifier, final OAuthConsumer consumer, final OAuthProvider provider,
			final APISAuthenticationProvider.APISProviderCallback callback) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					provider.retrieveAccessToken(consumer, verifier);
					return null;
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Exception error) {
				// On failure the early return leaves the stored fields as they were.
				if (error != null) {
					callback.onFailure(error);
					return;
				}
				// user_id and screen_name come from the access-token response parameters, while
				// the token and secret are read back from the consumer.
				mUserId = provider.getResponseParameters().getFirst("user_id");
				mScreenName = provider.getResponseParameters().getFirst("screen_name");
				mAuthToken = consumer.getToken();
				mAuthTokenSecret = consumer.getTokenSecret();
				callback.onSuccess(APISTwitter.this);
			}
		}.execute();
	}
}
