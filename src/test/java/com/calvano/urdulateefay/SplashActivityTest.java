/*
 * Builds SplashActivity under Robolectric and checks what it starts. jokesService starts at once
 * and HomeActivity opens once the splash delay has passed, but no service starts when one is
 * already listed as running. The first test then gives the opening intent to a new HomeActivity
 * and waits for the two rows fetched from FeedServer.
 */
package com.calvano.urdulateefay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start job: the launcher starts the feed service, then opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@After
	public void tearDown() throws Exception {
		// Drains the fetches the home screen started, so none outlives the test.
		Host.settle();
	}

	/** Also the README's start command: it follows the launcher to the home screen's jokes. */
	@Test
	public void startsServiceThenOpensHomeAfterSplashTime() throws Exception {
		Host.startFeed();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(jokesService.class.getName(), service.getComponent().getClassName());

		// The main looper's clock only moves when told to: nothing opens by 3400 ms, and the home
		// screen opens by 3500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent open = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		// The splash finishes itself once it has opened the home screen.
		assertTrue(splash.isFinishing());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
		ListView jokes = (ListView) home.findViewById(R.id.jokelisting);
		Host.await(() -> jokes.getChildCount() == 2);
	}

	@Test
	public void doesNotStartServiceAlreadyRunning() {
		Context context = RuntimeEnvironment.getApplication();
		// A RunningServiceInfo naming jokesService makes the ActivityManager shadow report that
		// service as running.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(context, jokesService.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(shadowOf(splash).getNextStartedService());
	}
}
