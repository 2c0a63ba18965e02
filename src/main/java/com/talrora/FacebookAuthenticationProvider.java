/*
 * Facebook login provider. authenticate opens a Facebook SDK Session for read on the main thread;
 * once the session reports opened, it asks the Graph API for the current user and hands an auth
 * data JSON object to the caller's callback. Only one attempt is live at a time: mCurrentCallback
 * names it, a new authenticate cancels the old one, and finish delivers one outcome and ignores
 * calls for any older callback. The host activity must pass its onActivityResult to this class so
 * the session can complete.
 */
package com.talrora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook のアカウントでログインするための {@link APISAuthenticationProvider} です。
 * Facebook SDK の Session で認証し、Graph API の me からユーザIDを取得します。
 */
class FacebookAuthenticationProvider implements APISAuthenticationProvider {

	private final Context mContext;
	private final String mApplicationId;
	private Activity mActivity;
	/**
	 * The request code for the login screen; setActivityCode replaces the SDK default.
	 */
	private int mActivityCode = Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE;
	private List<String> mPermissions = new ArrayList<String>();
	/**
	 * Replaced on each authenticate; onActivityResult and logOut act on the latest session.
	 */
	private Session mSession;
	// 認証中のコールバック (認証中でなければ null)
	private APISAuthenticationCallback mCurrentCallback;

	FacebookAuthenticationProvider(Context context, String facebookAppId) {
		mContext = context;
		mApplicationId = facebookAppId;
	}

	void setActivity(Activity activity) {
		mActivity = activity;
	}

	void setActivityCode(int activityCode) {
		mActivityCode = activityCode;
	}

	void setPermissions(Collection<String> permissions) {
		// Copied into a new list, so later changes to the caller's collection do not change the
		// request.
		mPermissions = new ArrayList<String>(permissions);
	}

	Session getSession() {
		return mSession;
	}

	/**
	 * loginViaSNS で送信する認証データを作成します。
	 * @param userId Facebook User ID
	 * @param accessToken Facebook Access Token
	 * @param expirationDate Access Token の有効期限
	 * @return {"id", "access_token", "expiration_date" (ISO 8601, UTC)}
	 */
	JSONObject getAuthData(String userId, String accessToken, Date expirationDate) throws JSONException {
		// Locale.US keeps the digits ASCII whatever the device locale. UTC plus the literal Z
		// makes the string a fixed instant with milliseconds.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject authData = new JSONObject();
		authData.put("id", userId);
		authData.put("access_token", accessToken);
		authData.put("expiration_date", format.format(expirationDate));
		return authData;
	}

	/**
	 * Activity.onActivityResult() の結果を Session に渡します。
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that arrives before any authenticate has nothing to go to and is dropped.
		if (mSession != null) {
			mSession.onActivityResult(mActivity, requestCode, resultCode, data);
		}
	}

	@Override
	public String getId() {
		return "facebook";
	}

	@Override
	public synchronized void authenticate(final APISAuthenticationCallback callback) {
		// An attempt still in progress ends with onCancel before the new callback becomes current.
		cancel();
		mCurrentCallback = callback;
		// Session は startActivityForResult を呼ぶため、メインスレッドで開きます。
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mSession = new Session.Builder(mContext).setApplicationId(mApplicationId).build();
				mSession.openForRead(new Session.OpenRequest(mActivity)
						.setRequestCode(mActivityCode)
						.setPermissions(mPermissions)
						.setCallback(new Session.StatusCallback() {
							@Override
							public void call(Session session, SessionState state, Exception exception) {
								// Opened goes on to the me request, and closed ends the attempt
								// through finish. Other states, such as opening, are ignored.
								if (state.isOpened()) {
									requestMe(session, callback);
								} else if (state.isClosed()) {
									finish(callback, null, exception);
								}
							}
						}));
			}
		});
	}

	/**
	 * Graph API の me でユーザIDを取得し、認証データを返します。
	 */
	private void requestMe(final Session session, final APISAuthenticationCallback callback) {
		Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// A null user means the Graph request gave no user; the exception in the
				// response's error decides in finish whether the caller sees an error or a cancel.
				if (user == null) {
					finish(callback, null, response.getError().getException());
					return;
				}
				try {
					finish(callback, getAuthData(user.getId(), session.getAccessToken(), session.getExpirationDate()), null);
				} catch (JSONException e) {
					finish(callback, null, e);
				}
			}
		}).executeAsync();
	}

	/**
	 * 認証中のコールバックに一度だけ結果を渡します。
	 */
	private synchronized void finish(APISAuthenticationCallback callback, JSONObject authData, Exception error) {
		// Events for a callback that is already finished or replaced stop here, so late session or
		// Graph responses cannot report twice.
		if (callback != mCurrentCallback) {
			return;
		}
		mCurrentCallback = null;
		if (authData != null) {
			callback.onSuccess(authData);
		} else if (error == null || error instanceof FacebookOperationCanceledException) {
			callback.onCancel();
		} else {
			callback.onError(error);
		}
	}

	@Override
	public void deauthenticate() {
		logOut();
	}

	@Override
	public boolean restoreAuthentication(JSONObject authData) {
		// Only checks that the keys are present; no token is checked and no request is made here.
		return authData != null && authData.has("id") && authData.has("access_token");
	}

	@Override
	public synchronized void cancel() {
		if (mCurrentCallback != null) {
			finish(mCurrentCallback, null, null);
		}
	}

	@Override
	public void logOut() {
		if (mSession != null) {
			mSession.closeAndClearTokenInformation();
		}
	}
}
