/*
 * Asynchronous callbacks receive either a result or an APISException through internalDone.
 */
package com.talrora;

/**
 * APIS のレスポンスを非同期で処理する場合に使用するコールバッククラスです。
 * internalDoneメソッド を独自に実装して行うことで、ユーザの処理を記述することが可能になります。
 */
	abstract class APISCallback<T> {

	abstract void internalDone(T result, APISException e);

}
