package com.app.nsfsport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import listings.ListingsServer;

/**
 * Base of the tests that run the app against the listings stand-in (stubs/server): starts it on a free
 * port of this machine and points the app's base-URL setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ListingsTest {

	protected ListingsServer server;

	@Before
	public void startListings() throws Exception {
		// The local broadcast manager is a static of the shared sandbox: drop the receivers of earlier tests' screens.
		Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		localBroadcasts.setAccessible(true);
		localBroadcasts.set(null, null);
		server = ListingsServer.start(0);
		System.setProperty("listings.url", server.baseUrl());
	}

	@After
	public void stopListings() {
		server.stop();
	}

	/**
	 * Requests run on AsyncTask threads and answer on the main looper: idle it until the condition holds, then
	 * let the requests already under way answer too (the server logs a request before the app has its reply).
	 */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		CountDownLatch started = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
		started.await(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}
}
