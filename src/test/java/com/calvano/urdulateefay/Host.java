/*
 * Helpers the Robolectric tests share for FeedServer, the main looper, AQuery's fetch pool, the
 * log and the records table. await polls a condition while it runs the main looper, and settle
 * uses await to drain AQuery's pool before a final idle. count opens a new DatabaseHandler for
 * each query.
 */
package com.calvano.urdulateefay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.androidquery.callback.AbstractAjaxCallback;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import feed.FeedServer;

/** What the tests share: the feed stand-in, waiting for AQuery's answers, the log and the rows. */
final class Host {

	static void startFeed() throws Exception {
		FeedServer.start();
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of a 20 ms sleep give the ten seconds. Idling first lets posted callbacks run
		// before each check.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Lets AQuery's requests end, queued ones too, so that every answer has come before the test goes on. */
	static void settle() throws InterruptedException {
		await(Host::networkDone);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean networkDone() {
		try {
			// fetchExe is a private static field of AQuery, so reflection reads it; if the field
			// is missing, the test fails with an AssertionError.
			Field field = AbstractAjaxCallback.class.getDeclaredField("fetchExe");
			field.setAccessible(true);
			ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
			// A null pool means no fetch was ever started. The two counts are equal only when
			// every queued and running task has ended.
			return pool == null || pool.getCompletedTaskCount() == pool.getTaskCount();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
	}

	static int count(String sql) {
		Cursor cursor = new DatabaseHandler(RuntimeEnvironment.getApplication()).query(sql);
		int count = cursor.getCount();
		// Closing each cursor keeps repeated counts from leaking.
		cursor.close();
		return count;
	}
}
