/*
 * Shows a paged list of records from a local SQLite table, newest _id first, optionally filtered
 * to favourites. Each page is 40 rows, with the current list size used as the SQL offset. The
 * scroll listener asks for the next page when scrolling stops on the last row. When the database
 * has no more rows, getListingFromService fetches a JSON array from a remote feed, inserts the
 * items not yet stored and rebuilds the list from the first page. onCreate also loads an
 * interstitial ad shown as soon as it arrives, loads a footer banner, and records a screen view
 * with the analytics tracker.
 */
package com.calvano.urdulateefay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements AbsListView.OnScrollListener {
	
	/**
	 * Closed and replaced by a new instance in getListingFromService, so every later query,
	 * including those in the feed callback, goes through the new helper.
	 */
	private DatabaseHandler dbHelper;
	private String TAG = "ULS";
	private AQuery aq;	
	ListView listView ;
	
	/**
	 * Rows backing the adapter. Its size is the offset of the next page, so swapping in an empty
	 * list makes the next getListingfromDB start again at offset 0.
	 */
	private ArrayList<HashMap<String, String>> rssItemList ;   
	
	private int currentPage = 0;
	/**
	 * Row count for the SQL LIMIT clause: with 40 rows already shown, the next query reads "limit
	 * 40,40".
	 */
	private final int pagelimit = 40;
	/**
	 * Flipped by the favourites menu item; when true, queries add the favourite=1 filter.
	 */
	private boolean showFavourite = false;
	
	private InterstitialAd interstitial;
	private Runnable displayAd;

	/**
	 * List position saved just before each adapter swap and restored right after, so appending a
	 * page does not scroll the list back to the top.
	 */
	Parcelable state;
	private Boolean adLoaded = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.app_home);
		dbHelper = new DatabaseHandler(getApplicationContext());
		
        listView  = (ListView)findViewById(R.id.jokelisting);
        aq = new AQuery(this);		        
        
        rssItemList = new ArrayList<HashMap<String, String>>();
        
        // Must run after listView and rssItemList are set, because it reads the list size for the
        // offset and sets the adapter on the view.
        getListingfromDB();
        
        initAds();
		footerAdInit();
		
        Tracker easyTracker = EasyTracker.getInstance(this);
                
        easyTracker.set(Fields.SCREEN_NAME, "Jokes Index");        

        easyTracker.send(MapBuilder.createAppView().build());        
		
	}
	
	
	/**
	 * The listener shows the interstitial from onAdLoaded, so the ad appears as soon as loading
	 * finishes. A failed load is only logged, with getErrorReason turning the code into text.
	 */
	public void initAds() {
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		
		
		// Begin loading your interstitial.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d(TAG, "onAdLoaded");
				
				adLoaded  = true;
				
				displayInterstitial();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				String message = String.format("onAdFailedToLoad (%s)",
						getErrorReason(errorCode));
				Log.d(TAG, message);
			}
		});
		
		AdRequest adRequestInt =  new AdRequest.Builder()
        .build();
		
		interstitial.loadAd(adRequestInt);
	}
	
	private void footerAdInit(){
		
        AdView adView = (AdView) this.findViewById(R.id.ad);
		 
        AdRequest adRequest = new AdRequest.Builder()
        .build();
         
        adView.loadAd(adRequest);        
	}
	
	/**
	 * Maps the four known ad error codes to short text for the log; any other code gives an empty
	 * string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}		
	
	public void displayInterstitial() {
		
		// Showing is skipped unless the ad reports it is loaded, so calling this early only logs.
		if (interstitial.isLoaded()) {
			interstitial.show();
			Log.e(TAG, "Show Ad");
		} else {
			Log.e(TAG, "Show Not ready");
		}
	}
	
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.homemenu, menu);
	    return super.onCreateOptionsMenu(menu);
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	     case R.id.action_favourite:
	    	// Clearing the screen first (a new empty list and an empty adapter) means the reload
	    	// starts at offset 0 under the new filter instead of appending to rows from the old
	    	// one.
	    	showFavourite = !showFavourite;
	    	rssItemList = new ArrayList<HashMap<String, String>>();
	    	listView.setAdapter(new CustomListingAdp(this, rssItemList, this));
	    	getListingfromDB();	    	
	    	
	        return true;
	      default:
	        return super.onOptionsItemSelected(item);
	    }
	  }
	
	
	/**
	 * Reads the next page into rssItemList. Each row becomes a map with _id, favourite, and the
	 * url column stored under the key "image". The whole list is then rebound through a new
	 * adapter, keeping the scroll position. A null cursor, meaning the query failed, is only
	 * logged. Any exception is caught and logged, so a bad page leaves the list as it was.
	 */
	public void getListingfromDB() {
		
		
		Log.e(TAG, "Feednews from dbHelper " + dbHelper);
		try{	  							

			int id = 0;
			// A null list is treated as offset 0.
			if(rssItemList == null){		
				
			}else{
				id = rssItemList.size();
			}
			String q ;
			if(showFavourite){
				// Example: a first call with an empty list builds "limit 0,40"; after 40 rows are
				// loaded, the next call builds "limit 40,40".
				q = "select * from records where favourite=1 order by _id DESC limit "+id+","+pagelimit;
			}else{
				q = "select * from records order by _id DESC limit "+id+","+pagelimit;
			}
	            Cursor cursor = dbHelper.query(q);  
	            
	            if (cursor == null)
	            {
	            	
	                Log.e(TAG, "Cursor is null");
	            }else {
	            	Log.e(TAG, "Cursor : " + cursor.getCount() );
	                
	                if(cursor.getCount() > 0){
	                	
	                	cursor.moveToFirst();
	                	
	                    while (!cursor.isAfterLast())
	                    {
	                    	HashMap<String, String> item = new HashMap<String, String>();    			                    	
	                    	
	                    	item.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
	                    	item.put("favourite", cursor.getString(cursor.getColumnIndex("favourite")));
	                    	item.put("image", cursor.getString(cursor.getColumnIndex("url")));
	                    	
	                    	rssItemList.add(item);
	                    	
	                    	cursor.moveToNext();
	                    }
	                    
	                    Log.e("List", ""+rssItemList);
	                    
	                    state = listView.onSaveInstanceState();
	                    
	                    CustomListingAdp adapter = new CustomListingAdp(this, rssItemList, this);	                
	                    listView.setAdapter( adapter );
	                    // The listener is set again on each successful load; the first page has to
	                    // have rows before scrolling can request more.
	                    listView.setOnScrollListener(this);
	                    
	                    listView.onRestoreInstanceState(state);
	                    
	                } else {
	                	
	                	// An empty page covers both an empty table and the end of the stored rows.
	                	// It also covers an empty favourites view, which fetches from the service
	                	// as well.
	                	Log.e(TAG, "We don't have more in our local DB, Find new from service");
	                	getListingFromService();
	                }
	                
	               
	                // Closed only after getListingFromService has returned. That method opens and
	                // closes its own cursor and replaces dbHelper.
	                cursor.close(); 
	            } 
	        }
	        catch (Exception ex)
	        { 
	        	Log.e("SQL", "sq error here " + ex + " sd "+ex.getCause());
	        }
	          
			   
	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Loads more only when scrolling has stopped and the last visible position is the final
		// row. Example: with 40 rows, a last visible position of 39 satisfies 39 >= 39.
		if (( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (view.getLastVisiblePosition() >= view.getCount() -1)) {
			
			currentPage += 1;
			
			getListingfromDB();
			
			Log.e(TAG, "Load more jokes");
			
		}
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back opens a confirmation dialog instead of leaving. Yes finishes the activity, the
		// neutral button opens the store page, and no just dismisses.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        new AlertDialog.Builder(this)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setTitle(R.string.app_name)
	                .setMessage(R.string.really_quit)
	                .setPositiveButton(R.string.yes, new  DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {                    	
	                    	finish();   

	            	        // Trim the image cache when the last activity of the task closes
	            	        if (HomeActivity.this.isTaskRoot()) {
	            	        	long triggerSize = 3000000L;
	            	        	long targetSize = 2000000L;
	            	        	AQUtility.cleanCacheAsync(HomeActivity.this.getApplicationContext(), triggerSize, targetSize);
	            	        }
	                    	
	                    }

	                })
	                .setNeutralButton("Rate Us!", new DialogInterface.OnClickListener() {
	           			@Override
	           			public void onClick(DialogInterface dialog, int id) {
	           				
	           				// Builds a market: URI for this app's package. If nothing can handle
	           				// it, the ActivityNotFoundException is caught and logged, so the click
	           				// does not crash.
	           				Uri uri = Uri.parse("market://details?id=" + HomeActivity.this.getApplication().getPackageName());
	           	            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
	           	            try {
	           	                startActivity(myAppLinkToMarket);
	           	            } catch (ActivityNotFoundException e) {
	           	                Log.e(TAG, " Sorry, Not able to open!");
	           	                
	           	            }
		
	           			}
	           		})
	                .setNegativeButton(R.string.no, null)
	                .show();

	        // Returning true consumes the back press, so the default finish does not happen while
	        // the dialog is shown.
	        return true;
	    }
	    else {
	        return super.onKeyDown(keyCode, event);
	    }
	}	
	
	
	
	
	/**
	 * Fetches older items from the feed, passing the smallest stored serverId as the min
	 * parameter. It then inserts the items whose serverId is not stored yet, and reloads the list
	 * when any were added.
	 */
	public void getListingFromService(){
		
		
		dbHelper.close();
		dbHelper = new DatabaseHandler(getApplicationContext());
		Log.e(TAG, "Get Listing from Service 2");
		// Kept when the table is empty: MIN over no rows still returns one row, but its value is
		// NULL, which the null check below skips.
		int minId = 25;
		Cursor cursor = dbHelper.query("select MIN(serverId) from records" );
		
		if(cursor.getCount() >0){
			
			cursor.moveToFirst();
			
			if( cursor.getString(0) != null){
				Log.e(TAG, "Min id is:"+cursor.getString(0));
				minId = Integer.parseInt(cursor.getString(0));
			}
		}
		cursor.close();
		
		String feedUrl = "http://jokes-feed.example/jokesproject/feed.php?min="+minId;
		Log.e(TAG, "Get feed from "+ feedUrl);
		
		
		aq = new AQuery(getApplicationContext());
		aq.ajax(feedUrl, JSONArray.class, new AjaxCallback<JSONArray>() {			

		    @Override
		    public void callback(String url, JSONArray json, AjaxStatus status) {
		    	
		    	Boolean newData = false;
		        // A null array, as after a failed request, leaves the database and the list
		        // untouched.
		        if (json != null) {
		        	
		        	Log.e("Json","Total : " + json.length());
		        	
		        	for (int i = 0; i < json.length(); i++) { 
		        		Log.e("Listing", "" + i); 
			            try {
								            	
			            	JSONObject json_data = json.getJSONObject(i);

			            	Log.e("Listing", "" + json_data.getString("id")); 
				            Log.e("Listing", "" + json_data.getString("image")); 					           	            
				            
				           ContentValues map = new ContentValues();	
				           
				           // The feed's id goes into serverId and its image into url;
				           // getListingfromDB reads url back under the key "image".
				           map.put("serverId", json_data.getString("id") );
				           map.put("url", json_data.getString("image") );				          
				        	
				        	try{
				        		// The serverId is escaped before being put into the SQL. Only ids
				        		// not already stored are inserted, so a repeated feed adds
				        		// nothing. A failure on one item is logged, and the loop goes on
				        		// with the next.
				        		Cursor c = dbHelper.query("select _id from records where serverId="+DatabaseUtils.sqlEscapeString(json_data.getString("id")) );  	
				        		if(c.getCount() == 0){
				        			dbHelper.insert("records", map);				        				
				        			newData = true;
				        		}
				        		c.close();
				        	}catch(Exception ex){  			
				        		Log.e(TAG, "" + ex.getMessage());
				        	}		            
			                
		            	} catch (JSONException e) {
		        			e.printStackTrace();
		        			Log.e("Listing", "Error:"+e.getMessage());
		        		} 	
		        		
		        	} 
		        	
		        	// Reloads only when something was inserted. The list is then replaced, so
		        	// getListingfromDB starts again at offset 0 and rebuilds from the first page.
		        	// An unchanged feed leaves the list as it is.
		        	if(newData){
		        		rssItemList  = new ArrayList< HashMap<String,String> >();
		        		getListingfromDB();
		        	}
		            
		        } 
		        
		    }
		});

	}	
}
