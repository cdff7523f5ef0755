/*
 * Drives HomeActivity under Robolectric against FeedServer and the app's own DatabaseHandler. It
 * checks the joke list, its paging, the favourites filter, the share buttons and the back-key
 * dialog. Each test either fills the records table through addJokes or lets the activity fetch
 * from the feed, then reads the ListView's adapter items and child rows. Answers come back on
 * AQuery's worker threads, so tests wait with Host.await for a visible effect. They call
 * Host.settle before they finish, so no request is still running when the next test starts.
 */
package com.calvano.urdulateefay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's list, as HomeActivity joins the database, the feed and CustomListingAdp. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() throws Exception {
		// FeedServer.start runs its server once per JVM, so every test can call it.
		Host.startFeed();
	}

	@After
	public void tearDown() throws Exception {
		Host.settle();
	}

	private static HomeActivity start() {
		// setup() creates, starts and resumes the activity and makes it visible, so the list has
		// laid-out child rows for getChildAt.
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private static ListView list(HomeActivity home) {
		return (ListView) home.findViewById(R.id.jokelisting);
	}

	@Test
	public void emptyTableFetchesOlderJokesOnceAndShowsThem() throws Exception {
		HomeActivity home = start();
		// The table is empty here. The test expects this fetch to ask the feed only for jokes
		// below id 25, to store two rows, and never to store joke 30.
		home.getListingFromService();
		// Rows appear only after AQuery's answer reaches the main looper, which await keeps
		// running.
		Host.await(() -> list(home).getChildCount() == 2);
		Host.settle();

		assertTrue(Host.logged("feed.php?min=25"));
		assertEquals(2, Host.count("select _id from records"));
		assertEquals(0, Host.count("select _id from records where serverId=30"));
		View row = list(home).getChildAt(0);
		// The picture arrives asynchronously, so the test waits for the inner layout to show
		// before it reads the image.
		Host.await(() -> row.findViewById(R.id.RelativeLayoutInner).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) row.findViewById(R.id.car_image)).getDrawable());
	}

	/** Puts in jokes 1..count through the app's own DatabaseHandler, each with a picture the feed holds. */
	private static void addJokes(int count, int favourite) {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= count; i++) {
			ContentValues joke = new ContentValues();
			joke.put("serverId", i);
			joke.put("url", "21.png");
			// Only the joke whose number equals favourite is marked; 0 marks none, as numbers
			// start at 1.
			joke.put("favourite", i == favourite ? 1 : 0);
			db.insert("records", joke);
		}
	}

	private static String idAt(HomeActivity home, int position) {
		// Adapter items are HashMaps of column values. The _id value is turned to text so the
		// tests can compare it with strings.
		return ((HashMap<?, ?>) list(home).getAdapter().getItem(position)).get("_id").toString();
	}

	@Test
	public void pagesFortyNewestFirstAndLoadsMoreAtTheLastRow() throws Exception {
		addJokes(45, 0);
		HomeActivity home = start();
		ListView list = list(home);
		// Of 45 stored jokes the first page holds 40, newest first: positions 0 to 39 carry ids 45
		// down to 6.
		assertEquals(40, list.getAdapter().getCount());
		assertEquals("45", idAt(home, 0));
		assertEquals("6", idAt(home, 39));

		// Selecting the last row and idling the looper lays it out, so the idle scroll event sees
		// the last row and loads the next page. That page is the remaining 5 rows, ids 5 to 1,
		// which makes 45.
		list.setSelection(39);
		shadowOf(Looper.getMainLooper()).idle();
		home.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(45, list.getAdapter().getCount());
		assertEquals("1", idAt(home, 44));

		list.setSelection(44);
		shadowOf(Looper.getMainLooper()).idle();
		// At the end of the table the test expects a feed fetch that logs Total : 0, and a further
		// idle scroll that adds nothing.
		home.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Host.settle();
		assertTrue(Host.logged("Total : 0"));
		home.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(45, list.getAdapter().getCount());
	}

	@Test
	public void favouriteMenuSwitchesBetweenFavouritesAndAll() {
		addJokes(3, 2);
		HomeActivity home = start();
		assertEquals(3, list(home).getAdapter().getCount());
		// The first click shows only favourites, which is joke 2 of 3; the second click brings
		// back all three.
		assertTrue(shadowOf(home).clickMenuItem(R.id.action_favourite));
		assertEquals(1, list(home).getAdapter().getCount());
		assertEquals("2", idAt(home, 0));
		shadowOf(home).clickMenuItem(R.id.action_favourite);
		assertEquals(3, list(home).getAdapter().getCount());

		// Idling lays out the rows. Row 1 is joke 2, since the order is 3, 2, 1. Tapping its mark
		// clears its favourite, so the favourites view is then empty.
		shadowOf(Looper.getMainLooper()).idle();
		list(home).getChildAt(1).findViewById(R.id.markfavourite).performClick();
		shadowOf(home).clickMenuItem(R.id.action_favourite);
		assertEquals(0, list(home).getAdapter().getCount());
	}

	@Test
	public void markFavouriteTogglesTheRecordAndTheIcon() {
		addJokes(1, 0);
		HomeActivity home = start();
		View row = list(home).getChildAt(0);
		ImageView mark = (ImageView) row.findViewById(R.id.markfavourite);
		// Each tap flips favourite in the table and updates the row in place: the fav_status text
		// and the icon.
		mark.performClick();
		assertEquals(1, Host.count("select _id from records where favourite=1"));
		assertEquals("1", ((TextView) row.findViewById(R.id.fav_status)).getText().toString());
		// getCreatedFromResId tells which drawable resource the icon was last set from.
		assertEquals(R.drawable.favourite, shadowOf(mark.getDrawable()).getCreatedFromResId());
		mark.performClick();
		assertEquals(0, Host.count("select _id from records where favourite=1"));
		assertEquals(R.drawable.favourite_inactive, shadowOf(mark.getDrawable()).getCreatedFromResId());
	}

	/** The home screen after its first fetch from the feed, as a new user first sees it. */
	private static HomeActivity fetched() throws Exception {
		HomeActivity home = start();
		Host.await(() -> list(home).getChildCount() == 2);
		return home;
	}

	/** The share intent inside the next chooser that the home screen starts. */
	private static Intent nextShare(HomeActivity home) throws Exception {
		// The chooser starts only after the picture has been fetched and written, so the test
		// waits for a started activity.
		Host.await(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// A non-empty file at the EXTRA_STREAM path shows the JPEG was written before it was
		// shared.
		assertTrue(new File(file.getPath()).length() > 0);
		return share;
	}

	@Test
	public void rowTapOpensSharePopupOnlyWithNetwork() throws Exception {
		HomeActivity home = fetched();
		View row = list(home).getChildAt(0);
		row.performClick();
		// With a network, tapping a row opens a dialog whose picture loads asynchronously.
		Dialog popup = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) popup.findViewById(R.id.shareImage);
		Host.await(() -> image.getDrawable() != null);
		popup.findViewById(R.id.shareImageButton).performClick();
		assertNull(nextShare(home).getPackage());

		popup.dismiss();
		// reset forgets the last dialog, so the null check below shows whether a new popup opened.
		ShadowDialog.reset();
		// With no active network the tap must show a toast instead of the popup.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		row.performClick();
		assertEquals("Make sure you have internet access", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void shareButtonsSendThePictureToTheirApps() throws Exception {
		HomeActivity home = fetched();
		View row = list(home).getChildAt(0);
		row.findViewById(R.id.allshare).performClick();
		// allshare names no package, so any app may take the picture; fbshare and wapshare each
		// target one package.
		assertNull(nextShare(home).getPackage());
		row.findViewById(R.id.fbshare).performClick();
		assertEquals("com.facebook.katana", nextShare(home).getPackage());
		row.findViewById(R.id.wapshare).performClick();
		assertEquals("com.whatsapp", nextShare(home).getPackage());
	}

	@Test
	public void missingPictureCrashesNeitherTheRowNorItsShares() throws Exception {
		ContentValues joke = new ContentValues();
		joke.put("serverId", 1);
		// FeedServer answers 404 for a picture it doesn't hold, so this row's image request fails.
		joke.put("url", "gone.png");
		new DatabaseHandler(RuntimeEnvironment.getApplication()).insert("records", joke);
		HomeActivity home = start();
		View row = list(home).getChildAt(0);
		Host.settle();
		row.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.shareImageButton).performClick();
		row.findViewById(R.id.allshare).performClick();
		Host.settle();
		// Without a picture no share may start, and the log may show no NullPointerException from
		// the failed load.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(Host.logged("NullPointerException"));
	}

	@Test
	public void loadsAdsAndSendsTheScreenView() {
		addJokes(1, 0);
		start();
		// AdView.loadAd logs the first text. The second is expected from the app's ad listener
		// after a no-fill answer. The third is the screen name field in the hit that Tracker.send
		// logs.
		assertTrue(Host.logged("AdView: no ad to give"));
		assertTrue(Host.logged("onAdFailedToLoad (No fill)"));
		assertTrue(Host.logged("&cd=Jokes Index"));
	}

	private static AlertDialog pressBack(HomeActivity home) {
		// Only the down event is sent; the test reads whichever alert dialog was shown last.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the button posted, such as starting the rating activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backAsksBeforeQuittingAndOffersRating() {
		addJokes(1, 0);
		HomeActivity home = start();
		AlertDialog dialog = pressBack(home);
		assertEquals("Urdu Lateefay", shadowOf(dialog).getTitle().toString());
		assertEquals("Do you really want to quit?", shadowOf(dialog).getMessage().toString());
		// The neutral button opens the store page for this package.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		Intent rate = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.calvano.urdulateefay", rate.getDataString());

		// With checkActivities on, starting an intent that no activity can handle throws, so the
		// app's fallback message must appear in the log.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(pressBack(home), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(Host.logged("Sorry, Not able to open!"));

		// Negative keeps the activity open; positive finishes it.
		click(pressBack(home), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		click(pressBack(home), DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}
}
