package com.talrora;

import android.content.Context;

/**
 * Talrora の初期化を補助するクラスです。
 */
public class APIS {

	static Context applicationContext;

	/**
	 * <b>APIS. </b>
	 * <p>
	 * DataStore 関連の初期化を行います。 他の初期化処理より、最初に呼び出すようにして下さい。<br>
	 * @param strDataStoreId		DataStoreID
	 * @param strApplicationId		ApplicationID
	 * @param strApplicationToken	アプリケーション用TOKEN
	 * @param context				Android コンテキスト
	 */
	public static void initialize(String strDataStoreId,
			String strApplicationId, String strApplicationToken, Context context) {

		APISPush.initialize(strDataStoreId, strApplicationId,
				strApplicationToken, context);

		APISJsonData.initialize(strDataStoreId, strApplicationId,
				strApplicationToken, context);

		APISFileData.initialize(strDataStoreId, strApplicationId,
				strApplicationToken, context);

		APISUser.initialize(strDataStoreId, strApplicationId,
				strApplicationToken, context);
		
		APISSequence.initialize(strDataStoreId, strApplicationId,
				strApplicationToken, context);
		
		// Assigned only after all five initializers return, so it stays null if any of them
		// throws. APISFacebookUtils treats a null value as "APIS not initialized".
		applicationContext = context;
	}
}
