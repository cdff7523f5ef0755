/*
 * Runs jokesService under Robolectric against FeedServer and checks the database, the log and the
 * NotificationManager shadow. In the first test the service starts twice. The first run fills an
 * empty table and posts one notification. The second run asks only for jokes above the highest
 * stored id, finds none and posts nothing. The second test shows that a start without a network
 * fetches nothing, while binding still fetches.
 */
package com.calvano.urdulateefay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Feed sync: the service stores the feed's new jokes and tells the user when the app is not in front. */
@RunWith(RobolectricTestRunner.class)
public class JokesServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		Host.startFeed();
	}

	@After
	public void tearDown() throws Exception {
		Host.settle();
	}

	@Test
	public void storesNewJokesAndNotifiesOnce() throws Exception {
		Robolectric.buildService(jokesService.class).create().startCommand(0, 1);
		// After the first sync, which asks from max=0, the test expects three rows: every joke the
		// feed holds.
		Host.await(() -> Host.count("select _id from records") == 3);
		assertTrue(Host.logged("feed.php?max=0"));
		Cursor row = new DatabaseHandler(context).query("select serverId, url, updateon from records where serverId=30");
		assertEquals("30.png", row.getString(1));
		// updateon must keep the yyyy-MM-dd HH:mm:ss form in which the feed sends update_on.
		assertTrue(row.getString(2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		Notification notification = shadowOf(notifications).getNotification(CommonUtil.NOTIFICATION_ID);
		assertEquals("Urdu Lateefay", notification.extras.getString(Notification.EXTRA_TITLE));
		// The saved intent inside the PendingIntent shows that a tap reopens SplashActivity with
		// the extra update set to the string true.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("true", tap.getStringExtra("update"));

		// Clearing the notifications first lets the null check below prove that the second run
		// posted none.
		notifications.cancelAll();
		Robolectric.buildService(jokesService.class).create().startCommand(0, 2);
		Host.await(() -> Host.logged("Total : 0"));
		// The second run asks from max=30, the highest stored serverId, and the feed returns an
		// empty list.
		assertTrue(Host.logged("feed.php?max=30"));
		assertEquals(3, Host.count("select _id from records"));
		assertNull(shadowOf(notifications).getNotification(CommonUtil.NOTIFICATION_ID));
	}

	@Test
	public void fetchesNothingWithoutNetworkButBindingFetches() throws Exception {
		// With no active network the start must log no fetch, yet bind still fetches from max=0.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ServiceController<jokesService> service = Robolectric.buildService(jokesService.class).create().startCommand(0, 1);
		assertFalse(Host.logged("Get feed from"));

		service.bind();
		assertTrue(Host.logged("feed.php?max=0"));
	}
}
