/*
 * Starts TalroraServer and hands its URL to the library through the talrora.server.url system
 * property. It then launches ExampleActivity, waits for the worker to finish, and prints the
 * screen text.
 */
package com.example.talrora;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.TalroraServer;

/**
 * Runs the example under Robolectric, the host's part and no more: it starts the server stand-in
 * on 127.0.0.1, points the library at it, starts the activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		System.setProperty("talrora.server.url", TalroraServer.start().url());
		ShadowLog.stream = System.out;
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// 1000 polls of 10 ms cap the wait at about ten seconds; the loop ends early once mDone is
		// true.
		for (int i = 0; i < 1000 && !activity.mDone; i++) {
			Thread.sleep(10);
		}
		// Runs the appends posted with runOnUiThread, so mLog holds every line before it is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("---- the example's screen ----");
		System.out.println(activity.mLog.getText());
	}
}
