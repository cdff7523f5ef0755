/*
 * Opens a local SQLite database holding one records table, which stores a server id, title, url,
 * timestamps and a favourite flag for each record. onCreate builds the table, and a version change
 * drops and rebuilds it, discarding stored rows and favourites. The other methods are thin
 * wrappers that take table names and where clauses as raw strings. Each of them fetches the
 * writable database on every call.
 */
package com.calvano.urdulateefay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	private static final String TAG = "Database Handler";
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "urdulateefay";

	public DatabaseHandler(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	// Create Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// DEFAULT 255 sets the default value of title and url to 255, and created_on defaults to
		// the day of insert.
		String recordstableSQl = "CREATE TABLE IF NOT EXISTS \"records\" "
				+ "(\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,"
				+ "\"serverId\" INTEGER , "
				+ "\"title\" VARCHAR DEFAULT 255, "
				+ "\"url\" VARCHAR DEFAULT 255, "

				+ "\"updateon\" DATETIME DEFAULT 0, "
				+ "\"favourite\" INTEGER DEFAULT 0, "
				+ "\"created_on\" DATETIME DEFAULT (current_date))";
		db.execSQL(recordstableSQl);
		Log.e(TAG, "Create Notes table");
	}

	// Upgrade Database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed

		db.execSQL("DROP TABLE IF EXISTS records");

		// Rebuilds the table after the drop, so an upgrade ends with an empty records table.
		onCreate(db);

	}

	// Insert Records
	public void insert(String tablename, ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Inserting Row
		db.insert(tablename, null, cv);
		
		Log.e(TAG, "insert-" + tablename + " - " + cv);
	}

	public long update(final String tablename, final ContentValues editedValues,
			final String criteria) {
		Log.e(TAG, "Update record of :" + tablename);
		Log.e(TAG, "Records :" + editedValues.toString());

		SQLiteDatabase db = this.getWritableDatabase();

		// Returns the number of rows changed. The criteria is used as the raw where clause with no
		// bound arguments, so a null criteria updates every row.
		return db.update(tablename, editedValues, criteria, null);
	}

	public boolean deleteRow(String table, String key, String rowId) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Builds the where clause as key=rowId, with no bound arguments.
		db.delete(table, key + "=" + rowId, null);
		return false;
	}

	public Cursor query(final String query) {
		Log.e(TAG, "DB Helper-Executing Query: " + query);
		Cursor cursor = null;
		try {
			cursor = this.getWritableDatabase().rawQuery(query, null);
		} catch (Exception e) {
			Log.e(TAG, "DB Helper-Found SQL Error: " + query);

		}
		// Moves the cursor to the first row before returning, so callers can read it directly. On
		// an empty result there is no row to land on, and getCount returns 0.
		cursor.moveToFirst();
		return cursor;
	}

}
