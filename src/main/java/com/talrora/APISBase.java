package com.talrora;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * APIS API 呼び出しのベースクラスです。
 * このクラスの呼び出しはライブラリ内部からの呼び出しのみを許可します。
 */
class APISBase {
	// デバッグ用フラグ
	static final boolean DEBUG = false;
	// HTTPヘッダ共通定義
	protected static String mToken;
	// エンドポイントURLの指定 (システムプロパティ talrora.server.url で別のサーバーを指定できます)
	protected static final String SERVER_URL = System.getProperty("talrora.server.url", "https://api-datastore.talrora.com");
	protected static final String DATA_SERVER_URL = SERVER_URL;

    protected static final String TALRORA_VERSION = "v1";

	// ライブラリバージョン（User-Agent 共通ヘッダの一部として利用）
	static final String USER_AGENT = "apis-android SDK 1.3.0";

	// 初期化フラグ
	private static boolean mbInitialize = false;
	// shared preference
	protected static final String PreferenceName = "APIS_Pref";
	private static SharedPreferences mSharedPreferences = null;

	
	/**
	 * APISBase
	 * APISBase class の初期化処理を行います。
	 * 他の API 呼び出しより、最初に呼び出すようにして下さい。
	 * __@class
	 *     APISBase
	 * ___
	 * @param strAppliToken	アプリケーションTOKEN
	 * @param context	context
	 * @return なし
	 */
	protected static void initialize(String strAppliToken, Context context) {
		// static 変数にアプリケーショントークンをセット
		mToken = strAppliToken;
		mbInitialize = true;
		// Preferences are bound only on the first call. A later initialize with another context
		// keeps them, while mToken is replaced every time.
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);
		}
	}

	/**
	 * Appirie クラスが初期化されたかどうか調べます
	 * __@class
	 *     APISBase
	 * ___
	 * @param なし
	 * @return boolean true 成功 false 失敗
	 */
	protected static boolean isInitialized() {
		return mbInitialize;
	}
	
	protected static SharedPreferences getAPISSharedPreferences() {
		return mSharedPreferences;
	}

	/**
	 * addHttpHeaders4Talrora
	 * 共通のHTTPヘッダーを追加します。
	 * __@class
	 *     APISBase
	 * ___
	 * @param req HTTPリクエスト
	 * @return なし
	 */
	protected static void addHttpHeaders4Talrora(HttpUriRequest req) {
		addHttpHeaders4Talrora(req, "application/json");
	}

	/**
	 * addHttpHeaders4Talrora
	 * 共通のHTTPヘッダーを追加します。
	 * __@class
	 *     APISBase
	 * ___
	 * @param req HTTPリクエスト
	 * @param strContentType コンテントタイプ
	 * @return なし
	 */
	protected static void addHttpHeaders4Talrora(HttpUriRequest req,
			String strContentType) {
		// Always sends the application token, never the store token. Content-Type is sent even
		// when empty.
		req.addHeader("X-TALRORA-TOKEN", mToken);
		req.addHeader("Content-Type", strContentType);
		req.addHeader("User-Agent", USER_AGENT);
	}

	/**
	 * executeRequest
	 * HTTPリクエストの送信を行い該当レスポンスを返します。
	 * __@class
	 *     APISBase
	 * ___
	 * @param req HTTPリクエスト
	 * @return APISResult
	 */
	protected static APISResult executeRequest(HttpUriRequest req)
			throws APISException {
		// 戻り値として使用
		APISResult res;
		HttpResponse response;
		DefaultHttpClient httpclient;

		try {
			// A fresh client per request. Any failure while executing is wrapped in APISException,
			// carrying only the cause's message.
			httpclient = new DefaultHttpClient();
			response = httpclient.execute(req);
		} catch (Exception e) {
			APISUtil.error(e);
			throw new APISException(e);
		}
		int iCode = response.getStatusLine().getStatusCode();
		if (!isSuccess(iCode)) {
			String contentType = null;
			Header h = response.getFirstHeader("Content-Type");
			if (h != null) {
				contentType = h.getValue();
			}
			APISUtil.debug("ContentType: " + contentType);

			// "application/json", with or without parameters such as a charset, carries the error
			// body. Any other type drops it.
			if (contentType != null && "application/json".equals(contentType.split(";")[0].trim())) {
				String strResponse;
				HashMap<?, ?> dataResponse = null;
				try {
					strResponse = EntityUtils.toString(response.getEntity(),
							"UTF-8");
					if (!strResponse.isEmpty()) {
						dataResponse = new JsonMap(strResponse);
					}
				} catch (Exception e) {
					// If the error body cannot be read or parsed, only the status code is
					// reported. An empty body gives null error content.
					throw new APISException(iCode);
				}
				throw new APISException(iCode, dataResponse);
			} else {
				throw new APISException(iCode);
			}
		}
		res = new APISResult();
		// レスポンスコードをセット
		res.setResponseCode(iCode);

		// ロケーション STATUS_CODE が 201 のとき =クリエイトの場合
		Header l = response.getFirstHeader("Location");

		if (l != null) {
			res.setLocation(l.getValue());
		}

		// With no entity, the result carries only the response code and any Location.
		if (response.getEntity() != null) {
			HttpEntity resEntity = response.getEntity();
			String contentType = null;

			Header c = response.getFirstHeader("Content-Type");
			if (c != null) {
				contentType = c.getValue();
			}

			// JSON はマップとして、それ以外はバイト列として格納する
			if (contentType != null && "application/json".equals(contentType.split(";")[0].trim())) {
				try {
					String strResponse;
					Map<?, ?> dataResponse;
					strResponse = EntityUtils.toString(response.getEntity(),
							"UTF-8");
					// An empty JSON body leaves both message and data unset, so callers must
					// handle null data on success.
					if (!strResponse.isEmpty()) {
						dataResponse = new JsonMap(strResponse);
						// 受け取ったmessage bodyを格納する
						res.setResponseMessage(strResponse);
						res.setResponseData(dataResponse);
					}

				} catch (Exception e) {
					APISUtil.error(e);
					throw new APISException(e);
				}
			} else {
				// Any body that is not "application/json", including one with no Content-Type, is
				// stored as raw bytes.
				try {
					InputStream isResponse;
					isResponse = resEntity.getContent();
					res.setResponseContent(getBytes(isResponse));
				} catch (Exception e) {
					APISUtil.error(e);
					throw new APISException(e);
				}
			}
		}

		return res;
	}

	/**
	 * ストリームの内容をすべて読み込みバイト列として返します。
	 * @param is 入力ストリーム
	 * @return 読み込んだバイト列
	 */
	private static byte[] getBytes(InputStream is) throws IOException {
		// Reads one byte at a time until -1. On a read error, the stack is printed and the error is
		// thrown on, so a body cut short is never returned as the whole.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		OutputStream out = new BufferedOutputStream(baos);

		try {
			int value;
			while ((value = is.read()) != -1) {
				out.write(value);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (out != null) {
				try {
					// Flushing before toByteArray matters: bytes still held in the
					// BufferedOutputStream would otherwise be missing from the result.
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return baos.toByteArray();
	}

	/**
	 * isSuccess
	 * HTTPリクエストの送信の結果が、正常終了かどうか判断します。
	 * __@class
	 *     APISBase
	 * ___
	 * @param iCode HTTPリクエストの送信の結果
	 * @return 正常終了の場合 True
	 */
	private static boolean isSuccess(Integer iCode) {
		// Only 200–207 count as success. Any other code, such as 208 or any 3xx, makes
		// executeRequest throw.
		switch (iCode) {
		case 200: // OK
		case 201: // Created
		case 202: // Accepted
		case 203: // Non-Authoritative Information
		case 204: // No Content
		case 205: // Reset Content
		case 206: // Partial Content
		case 207: // Multi-Status
			return true;
		default:
			return false;
		}
	}


	
}
