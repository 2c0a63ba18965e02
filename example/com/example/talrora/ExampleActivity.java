/*
 * Builds a one-TextView screen, initializes the library, and runs a fixed chain of blocking
 * library calls on a background thread. The chain registers and logs in a user, stores and queries
 * JSON objects, stores and fetches a file, advances a sequence and sends a push registration.
 * Every result goes through show, which logs it and hands the append back to the UI thread. mDone
 * is set once the chain ends or an APISException stops it, and another thread polls it.
 */
package com.example.talrora;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.talrora.APIS;
import com.talrora.APISException;
import com.talrora.APISFileData;
import com.talrora.APISJsonData;
import com.talrora.APISPush;
import com.talrora.APISQueryCondition;
import com.talrora.APISResult;
import com.talrora.APISSequence;
import com.talrora.APISUser;

import java.util.HashMap;
import java.util.Map;

/** An app's one screen: it uses the library and shows each call's result. */
public class ExampleActivity extends Activity {

	private static final String TAG = "TalroraExample";

	TextView mLog;
	/**
	 * Written by the worker thread and polled by RunExample from the test thread; volatile makes
	 * the write visible there without locking.
	 */
	volatile boolean mDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog = new TextView(this);
		setContentView(mLog);

		// Runs before the worker thread starts, so every call in runCalls comes after
		// initialization.
		APIS.initialize("example-ds", "example-app", "example-app-token", this);

		// The calls block, so they run off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runCalls();
				} catch (APISException e) {
					show("error", e.getMessage() + " " + e.getErrorContent());
				}
				// Set on both success and failure, so the runner stops waiting either way.
				mDone = true;
			}
		}).start();
	}

	private void runCalls() throws APISException {
		// The timestamp suffix gives each run a new login ID, so registUser does not collide with
		// a user left by an earlier run.
		String loginId = "user" + System.currentTimeMillis();
		show("registUser", APISUser.registUser(loginId, "secret", loginId + "@example.com", new HashMap<String, Object>()));
		show("login", APISUser.login(loginId, "secret", true));

		show("registJsonData", APISJsonData.registJsonData("fruits", "apple", fruit("red", 120)));
		show("registJsonData", APISJsonData.registJsonData("fruits", "lemon", fruit("yellow", 80)));
		APISQueryCondition condition = new APISQueryCondition();
		condition.greaterThan("price", 100);
		// Of the two stored fruits, only apple (price 120) matches price > 100; lemon at 80 does
		// not.
		show("selectJsonData price > 100", APISJsonData.selectJsonData("fruits", condition));

		byte[] note = "Hello, Talrora!".getBytes();
		show("registData", APISFileData.registData("notes", "hello", "hello.txt", note, "text/plain", "greeting"));
		APISResult fetched = APISFileData.fetchData("notes", "hello");
		// A file fetch is shown as its status code followed by the body bytes decoded as text.
		show("fetchData", fetched.getResponseCode() + " " + new String(fetched.getResponseContent()));

		show("addSequence", APISSequence.addSequence("visits", 1L));
		show("getSequenceValue", APISSequence.getSequenceValue("visits"));

		Map<String, Object> attr = new HashMap<String, Object>();
		attr.put("lang", "en");
		show("sendRegistrationID", APISPush.sendRegistrationID("example-registration-id", attr));
	}

	private static Map<String, Object> fruit(String color, int price) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("color", color);
		data.put("price", price);
		return data;
	}

	private void show(String call, APISResult result) {
		show(call, result.getResponseCode() + " " + result.getResponseMessage());
	}

	private void show(final String call, final String text) {
		Log.i(TAG, call + ": " + text);
		// The TextView may only be changed on the UI thread, and show is called from the worker,
		// so the append is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLog.append(call + ": " + text + "\n");
			}
		});
	}
}
