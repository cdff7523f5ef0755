/*
 * Checks RSSDatabaseHandler on a fresh database: headers and records each hold one seeded row, and
 * insert adds a header that a query then finds by serverId.
 */
package com.calvano.urdulateefay;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The second store: a fresh "lateefay" database holds its seed, and takes new rows. */
@RunWith(RobolectricTestRunner.class)
public class RSSDatabaseHandlerTest {

	private static String only(Cursor cursor) {
		// Requiring exactly one row makes empty or duplicate results fail here. moveToFirst is
		// needed because a new cursor sits before its first row.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		return cursor.getString(0);
	}

	@Test
	public void freshDatabaseHoldsTheSeedAndTakesNewRows() {
		RSSDatabaseHandler db = new RSSDatabaseHandler(RuntimeEnvironment.getApplication());
		assertEquals("Urdu Newspapers", only(db.query("select title from headers")));
		assertEquals("PTV Home", only(db.query("select title from records")));

		ContentValues header = new ContentValues();
		header.put("serverId", 2);
		header.put("title", "Jokes");
		db.insert("headers", header);
		assertEquals("Jokes", only(db.query("select title from headers where serverId=2")));
	}
}
