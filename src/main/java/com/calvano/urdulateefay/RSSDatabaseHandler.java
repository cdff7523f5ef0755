/*
 * Opens the SQLite database "lateefay" at version 1, creating a headers and a records table on
 * first open and seeding one row into each. insert and query run on the writable database. query
 * returns null instead of throwing when the SQL fails, so callers must check for null.
 */
package com.calvano.urdulateefay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RSSDatabaseHandler extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "lateefay";
	private static final String TAG = "DBHelper";
	
	
	public RSSDatabaseHandler(Context ctx){
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade call onCreate again without failing on tables that are
		// already there.
		String sectiontableSQl = "CREATE TABLE IF NOT EXISTS \"headers\" (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,\"serverId\" INTEGER , \"title\" VARCHAR DEFAULT 255, \"created_on\" DATETIME DEFAULT (current_date))";   
		db.execSQL(sectiontableSQl);
		String recordstableSQl = "CREATE TABLE IF NOT EXISTS \"records\" (\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,\"serverId\" INTEGER , \"header_id\" INTEGER , \"title\" VARCHAR DEFAULT 255, \"url\" VARCHAR DEFAULT 255, \"created_on\" DATETIME DEFAULT (current_date))";   
		db.execSQL(recordstableSQl);
		
		Log.e(TAG, "Create News table before");
	     try{
	         
	    	 // A failure while seeding is logged and does not undo the tables created above.
	    	 loadData(db);
	     } catch (Exception e) {
	         
	    	 Log.e(TAG, "* --> " + e.getMessage());
	     } 
	     
		
		Log.e(TAG, "Create News table");
		
	}	
	
	
	public void loadData(SQLiteDatabase db){
		Log.e(TAG, "------ loadData Manual");	
		try{			
			
			String sectiontableSQl = "insert into headers (serverId, title) values (\"1\",\"Urdu Newspapers\")";   						
			db.execSQL(sectiontableSQl);
			
			
			String recordstableSQl = "insert into records (serverId, header_id, title, url) values (\"6\",\"3\",\"PTV Home\",\"http://ptv.com.pk/\")";   
			
			db.execSQL(recordstableSQl);
					
		} 
		catch(Exception ex){
			
			Log.e(TAG, "* -> " + ex.getMessage());
		}		
		
  	   Log.e(TAG, "------ loadData Manual Ends");	
		
	}	
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop the old news table
		db.execSQL("DROP TABLE IF EXISTS news");
		
		// create new tables
		onCreate(db);
	}
	
	public void insert(String tablename, ContentValues values) {		
		// The row id returned by insert is not checked, so a failed insert is visible only through
		// the log line.
		getWritableDatabase().insert(tablename, null, values);
		Log.e(TAG, "insert-"+tablename + " - " + values);		
	}
	
	public Cursor query(String query) {
			
			Log.e(TAG, "DB Helper-Executing Query: " + query);
		 // execute the query
			
			Cursor cursor = null;
			
			try{
				// Any SQL error is caught here and the method returns null.
				cursor = getWritableDatabase().rawQuery(query, null);
	    	}catch(Exception ex){
	    		Log.e(TAG, "DB Helper-Found SQL Error: " + query);
	    	}
			
			
	    	
			return cursor;
	    }
}
