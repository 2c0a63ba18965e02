/*
 * Keeps the logged-in user ID and store token as static state shared by the library's request
 * classes, and signs requests with the store token. When auto-login is on, initialize restores
 * both values from shared preferences. executeWithStoreToken serialises an optional JSON body,
 * adds the headers, passes the request to APISBase.executeRequest and wraps any non-API exception
 * in an APISException. The setters write to preferences only while the auto-login flag is stored
 * as true and preferences exist. So initialize and setAutoLogin(true) must run before setUserId or
 * setStoreToken for those values to survive a restart.
 */
package com.talrora;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * APIS API 呼び出しの権限認証のベースクラスです。
 * このクラスの呼び出しはライブラリ内部からの呼び出しのみを許可します。
 */
public class APISAuthorityBase extends APISBase {

	/**
	 * Starts as "" rather than null, so equals and length checks are null-free; an empty value
	 * means not logged in for isLogined.
	 */
	private static String mUserId = "";
	private static String mStoreToken = "";

	protected static void initialize(String strAppliToken, Context context) {
		APISBase.initialize(strAppliToken, context);
		
		// Restores only empty fields, so a value already set in memory is not overwritten when
		// initialize runs again.
		if (isAutoLogin() && getAPISSharedPreferences() != null) {
			// shared preferenceから取得
			if (mUserId.equals("")) {
				mUserId = getAPISSharedPreferences().getString("apis_user_id", "");
			}
			if (mStoreToken.equals("")) {
				mStoreToken = getAPISSharedPreferences().getString("apis_store_token", "");
			}
		}
		
	}

	/**
	 * 以下の共通Httpヘッダを追加します。
	 * __@headers
	 * <table border="1">
	 * <tr><td>トークン</td><td>&nbsp;X-TALRORA-TOKEN:&nbsp;</td><td>ストアトークン (未設定時はアプリケーショントークン)</td></tr>
	 * <tr><td>ContentType</td><td>&nbsp;Content-Type:&nbsp;</td><td>application/json</td></tr>
	 * <tr><td>UserAgent</td><td>&nbsp;User-Agent:&nbsp;</td><td>apis-android SDK version</td></tr>
	 * </table>
	 * ___
	 * @param request 対象となるHttpリクエストオブジェクト
	 */
	protected static void addHttpHeaders4TalroraStoreToken(HttpUriRequest request){
		addHttpHeaders4TalroraStoreToken( request, "application/json");
	}
	/**
	 * 以下の共通Httpヘッダを追加します。
	 * __@headers
	 * <table border="1">
	 * <tr><td>トークン</td><td>&nbsp;X-TALRORA-TOKEN:&nbsp;</td><td>ストアトークン (未設定時はアプリケーショントークン)</td></tr>
	 * <tr><td>ContentType</td><td>&nbsp;Content-Type:&nbsp;</td><td>指定のContentType (空の場合は付与しない)</td></tr>
	 * <tr><td>UserAgent</td><td>&nbsp;User-Agent:&nbsp;</td><td>apis-android SDK version</td></tr>
	 * </table>
	 * ___
	 * @param req 対象となるHttpリクエストオブジェクト
	 * @param strContentType ContentType 
	 */
	protected static void addHttpHeaders4TalroraStoreToken(HttpUriRequest req,
			String strContentType) {
		// Before login the store token is "", so the header carries the application token mToken
		// instead.
		if(mStoreToken.length() > 0) {
			req.addHeader("X-TALRORA-TOKEN", mStoreToken);
		}
		else {
			req.addHeader("X-TALRORA-TOKEN", mToken);
		}
		// An empty content type leaves the header out; strContentType must be non-null because
		// length() is called on it.
		if (strContentType.length() > 0) {
			req.addHeader("Content-Type", strContentType);
		}
		req.addHeader("User-Agent", USER_AGENT);
	}

	/**
	 * JSON ボディを付けて、ストアトークンのヘッダでリクエストを送信します。
	 * @param req 対象となるHttpリクエストオブジェクト
	 * @param json 送信する JSON
	 * @return APISResult
	 */
	protected static APISResult executeWithStoreToken(HttpEntityEnclosingRequestBase req, JsonMap json) throws APISException {
		// If serialisation or entity creation fails, the error is logged and wrapped, and the
		// request is never sent.
		try {
			String sentData = json.toJson();
			APISUtil.debug(sentData);
			req.setEntity(new StringEntity(sentData, "UTF-8"));
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}
		// Headers are added by the single-argument overload, after the body is set.
		return executeWithStoreToken(req);
	}

	/**
	 * ストアトークンのヘッダを付けてリクエストを送信します。
	 * @param req 対象となるHttpリクエストオブジェクト
	 * @return APISResult
	 */
	protected static APISResult executeWithStoreToken(HttpUriRequest req) throws APISException {
		addHttpHeaders4TalroraStoreToken(req);
		APISUtil.debug(req.getURI().toString());

		APISResult result;
		// An APISException from executeRequest is rethrown unchanged so its status-code message
		// and error content are kept; anything else is wrapped.
		try {
			result = executeRequest(req);
		} catch (APISException e) {
			APISUtil.error(e);
			throw e;
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}

		APISUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation());
		return result;
	}

	/**
	 * APISStore Token を設定します。
	 * @param strStoreToken StoreToken 
	 */
	protected static void setStoreToken(String strStoreToken) {
		// The in-memory value is always updated, even when it is not persisted.
		mStoreToken = strStoreToken;
		if (isAutoLogin() && getAPISSharedPreferences() != null) {
			SharedPreferences.Editor editor = getAPISSharedPreferences().edit();
			editor.putString("apis_store_token", strStoreToken);
			editor.apply();
		}
	}
	
	/**
	 * 設定されたAPISStore Token を返します。
	 * @return StoreToken
	 */
	protected static String getStoreToken(){
		return mStoreToken;
	}

	/**
	 * APISStore UserId を設定します。
	 * @param strUserId UserId 
	 */
	protected static void setUserId(String strUserId) {
		mUserId = strUserId;
		if (isAutoLogin() && getAPISSharedPreferences() != null) {
			SharedPreferences.Editor editor = getAPISSharedPreferences().edit();
			editor.putString("apis_user_id", strUserId);
			editor.apply();
		}
	}
	
	/**
	 * 設定されたAPISStore UserId を返します。
	 * @return UserId
	 */
	protected static String getUserId(){
		return mUserId;
	}

	/**
	 * 自動ログインのフラグを設定します。
	 * @param bAuto AutoLogin flag 
	 */
	protected static void setAutoLogin(boolean bAuto) {
		// Before initialize there are no preferences, so the flag is silently not stored and
		// isAutoLogin stays false.
		if (getAPISSharedPreferences() == null) {
			return;
		}
		SharedPreferences.Editor editor = getAPISSharedPreferences().edit();
		editor.putBoolean("apis_auto_login", bAuto);
		editor.apply();
	}
	
	/**
	 * 自動ログインの設定を返します。
	 * @return AutoLogin flag
	 */
	public static boolean isAutoLogin() {
		if (getAPISSharedPreferences() == null) {
			return false;
		}
		// Defaults to false when the key has never been written.
		return getAPISSharedPreferences().getBoolean("apis_auto_login", false);
	}

    public static boolean isLogined() {
        // Both values must be non-empty; for example a user ID with an empty store token counts as
        // not logged in.
        if (!mUserId.equals("") && !mStoreToken.equals("")) {
            return true;
        }
        return false;
    }
}
