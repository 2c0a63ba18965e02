/*
 * Shared base for the library's server tests: it starts one TalroraServer per test class and
 * passes its URL through a system property. Before every test it initializes APIS with the fixed
 * datastore and app names and wipes the stored login, so each test starts logged out. waitFor and
 * finish bridge the background threads and Robolectric's paused main looper: background work runs
 * on its own, but anything posted to the main thread runs only when the looper is idled.
 */
package com.talrora;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import server.TalroraServer;

/** Starts the server stand-in once, points the library at it and gives each test a fresh start. */
abstract class ServerTestBase {

	/**
	 * The datastore and application names that every request path and location check uses.
	 */
	static final String DS = "ds1";
	static final String APP = "app1";
	static TalroraServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = TalroraServer.start();
		// This property is how the library is pointed at the local server.
		System.setProperty("talrora.server.url", sServer.url());
	}

	@Before
	public void initializeLibrary() {
		APIS.initialize(DS, APP, "app-token", context());
		// Clearing the preferences and blanking the static token and user id removes any login,
		// including a kept auto login, left by an earlier test.
		APISAuthorityBase.getAPISSharedPreferences().edit().clear().commit();
		APISAuthorityBase.setStoreToken("");
		APISAuthorityBase.setUserId("");
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main thread's work until the condition holds (background work goes on meanwhile). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so posted
		// callbacks can run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for a task's background work, then runs what it posted to the main thread. */
	static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Blocks for at most 10 seconds; an exception thrown in the background, or the timeout,
		// fails the test here.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
