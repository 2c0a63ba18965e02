package com.talrora;

import java.util.HashMap;

/**
 * APIS API 呼び出し中に返却されるすべての例外の基本クラスです。
 * 
 */
public class APISException extends Exception {

	private static final long serialVersionUID = 1L;
	private HashMap<?, ?> mErrorContent = null;

	// Exceptionを生成する際の定型メッセージ
	public static final String MSG_BAD_REQUEST = "Requested content or query format is invalid.";
	public static final String MSG_UNAUTHORIZED = "Token not specified or the authentication has failed.";
	public static final String MSG_FORBIDDEN = "Not enough information provided for the access permission.";
	public static final String MSG_NOT_FOUND = "No targets found.";
	public static final String MSG_CONFLICT = "Duplicate content for create or update.";
	public static final String MSG_REQUEST_TOO_LONG = "Exceeded the data quota limit per request.";
	public static final String MSG_UNPROCESSABLE_ENTITY = "Validation error has occurred.";
	public static final String MSG_INTERNAL_SERVER_ERROR = "Unexpected server error has occurred.";
	public static final String MSG_INSUFFICIENT_STORAGE = "Exceeded the data quota available.";
	public static final String MSG_INITIALIZE_ERROR = "Talrora class not initialized.";
	public static final String MSG_NOT_LOGIN = "This method require the Talrora User Login.";
	public static final String MSG_INVALID_PARAMETER = "Parameter error.";
	public static final String MSG_SETTING_NOT_AUTO_LOGIN = "The User don't set auto login.";

	/**
	 * APISException
	 * APIS API 呼び出し中に返却されるすべての例外に共通のエラーメッセージを設定します。
	 * __@class
	 *     APISException
	 * ___
	 * @param strErrorMessage エラーメッセージ
	 * @return なし
	 */
	public APISException(String strErrorMessage) {
		super(strErrorMessage);
	}
	
	/**
	 * APISException
	 * APIS API 呼び出し中に返却されるすべての例外のもとになる例外を設定します。
	 * __@class
	 *     APISException
	 * ___
	 * @param e APIS API 呼び出し中の例外
	 * @return なし
	 */
	public APISException(Exception e) {
		// Only the cause's message is kept, not the cause itself. The stack trace is printed only
		// when that message is null, since it would otherwise be lost.
		super(e.getMessage());
		if( e.getMessage() == null) {
			e.printStackTrace();
		}
	}
	
	/**
	 * APISException
	 * APIS API 呼び出し中に返却されるすべての例外のもとになる Throwable を設定します。
	 * __@class
	 *     APISException
	 * ___
	 * @param t APIS API 呼び出し中の例外
	 * @return なし
	 */
	public APISException(Throwable t) {
		// Same rule as the Exception overload. Java picks that overload for Exception arguments
		// and this one for other Throwables.
		super(t.getMessage());
		mErrorContent = null;
		if(t.getMessage() == null) {
			t.printStackTrace();
		}
	}
	
	/**
	 * APISException
	 * APIS API 呼び出し中に返却されるすべての例外に共通のエラーコードを設定します。
	 * __@class
	 *     APISException
	 * ___
	 * @param responseCode APIS のレスポンスコード(ステータスコード)
	 * @return なし
	 */
	public APISException(int responseCode) {
		// Message format is "code:text", e.g. 404 gives "404:No targets found."
		super(responseCode + ":" + getErrorMessage(responseCode));
	}
	
	/**
	 * APISException
	 * APIS API 呼び出し中に返却されるすべての例外に共通のエラーコードを設定します。
	 * __@class
	 *     APISException
	 * ___
	 * @param responseCode APIS のレスポンスコード(ステータスコード)
	 * @param errorMap エラーの内容
	 * @return なし
	 */
	public APISException(int responseCode, HashMap<?, ?> errorMap) {
		super(responseCode + ":" + getErrorMessage(responseCode));
		if( errorMap != null) {
			// The map is copied shallowly, so later changes to the caller's map do not show here.
			// Error content stays null when no JSON body was parsed.
			mErrorContent = new HashMap<>(errorMap);
		}
	}
	
	/**
	 * getErrorContent
	 * Errorの詳細を返します。
	 * __@class
	 *     APISException
	 * ___
	 * @param なし
	 * @return エラーの詳細
	 */
	public HashMap<?, ?> getErrorContent() {
		return mErrorContent;
	}
	
	/**
	 * getErrorMessage
	 * ステータスコードに対応する定型メッセージを返します。
	 * __@class
	 *     APISException
	 * ___
	 * @param responseCode APIS のレスポンスコード(ステータスコード)
	 * @return 定型メッセージ
	 */
	private static String getErrorMessage(int responseCode) {
		String strMsg = "";
		
		switch (responseCode) {
			case 400:
				strMsg = MSG_BAD_REQUEST;
				break;
			case 401:
				strMsg = MSG_UNAUTHORIZED;
				break;
			case 403:
				strMsg = MSG_FORBIDDEN;
				break;
			case 404:
				strMsg = MSG_NOT_FOUND;
				break;
			case 409:
				strMsg = MSG_CONFLICT;
				break;
			case 413:
				strMsg = MSG_REQUEST_TOO_LONG;
				break;
			case 422:
				strMsg = MSG_UNPROCESSABLE_ENTITY;
				break;
			case 500:
				strMsg = MSG_INTERNAL_SERVER_ERROR;
				break;
			case 507:
				strMsg = MSG_INSUFFICIENT_STORAGE;
				break;
			// Any unlisted code, e.g. 405 or 502, reports the internal server error message.
			default:
				strMsg = MSG_INTERNAL_SERVER_ERROR;
				break;
		}
		return strMsg;
	}
	
}
