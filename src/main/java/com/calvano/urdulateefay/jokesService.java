/*
 * Started service that fetches newer items from the remote feed, passing the largest stored
 * serverId as the max parameter. It inserts items whose serverId is not stored yet. When at least
 * one was inserted and this app is not on top of the first running task, it posts a notification
 * that opens SplashActivity. onStartCommand fetches only when a network is connected. onBind
 * fetches too but returns no binder.
 */
package com.calvano.urdulateefay;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jokesService extends Service{

	private AQuery aq;
	private DatabaseHandler dbHelper;
	private String TAG = "Service";
		
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding; the fetch still starts.
		getListing();
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if( isNetworkAvailable()){
			getListing();
		}
		
		// START_STICKY asks the system to recreate the service after it is killed. The intent
		// passed in is never read, so a restart with a null intent is handled.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}		
	
	/**
	 * Tries the default notification sound, then the ringtone, then the alarm. If all are null the
	 * notification has no sound. Auto-cancel removes it on tap. FLAG_UPDATE_CURRENT keeps the
	 * "update" extra current on an existing pending intent, and the fixed NOTIFICATION_ID replaces
	 * any earlier notification.
	 */
	private void addNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setOngoing(false)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("Aap k liyeh kuch nai lateefay hazir hain");		

		Intent notificationIntent = new Intent(this, SplashActivity.class);
		notificationIntent.putExtra("update", "true");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);		
		 if (alarmSound == null) {
		 	alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		 	if (alarmSound == null) {
		 		alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		 	}
		 }		
		 
		builder.setSound(alarmSound);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(CommonUtil.NOTIFICATION_ID, builder.build());
	}
	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // True only when there is an active network and it reports connected.
	    return netInfo != null && netInfo.isConnected();
	}
	
	public static boolean isAppRunning(final Context context){
	    
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);			
			 
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);		
	 
		// Compares the package of the top activity in the first listed task with this app's
		// package, ignoring case. With no task listed the app is not running.
		return !tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
	}
	

	public void getListing(){
		
		// Closes any earlier helper before making a new one, so repeated start commands do not
		// each leave one open.
		if (dbHelper != null) {
			dbHelper.close();
		}
		dbHelper = new DatabaseHandler(getApplicationContext());
		
		// Stays 0 for an empty table: MAX over no rows returns a single NULL, which the null check
		// skips. Example: with stored serverIds 5 and 12, maxId becomes 12.
		int maxId = 0;	
		Log.e(TAG, "Get Listing from Service 2");
		Cursor cursor = dbHelper.query("select MAX(serverId) from records" );
		
		if(cursor.getCount() >0){
			
			cursor.moveToFirst();
			
			if( cursor.getString(0) != null){
			
				Log.e(TAG, "Max id is:"+cursor.getString(0));				
				maxId = Integer.parseInt(cursor.getString(0));
			}
			
		}
		cursor.close();
		
		
		String feedUrl = "http://jokes-feed.example/jokesproject/feed.php?max="+maxId;
		Log.e(TAG, "Get feed from "+ feedUrl);
		
		
		aq = new AQuery(getApplicationContext());
		aq.ajax(feedUrl, JSONArray.class, new AjaxCallback<JSONArray>() {			

			private ArrayList< HashMap<String,String> > rssItemList;

			@Override
		    public void callback(String url, JSONArray json, AjaxStatus status) {
		    	
		    	Boolean newData = false;
		        if (json != null) {
		        	
		        	Log.e("Json","Total : " + json.length());
		        	
		        	rssItemList  = new ArrayList< HashMap<String,String> >();
		        	
		        	for (int i = 0; i < json.length(); i++) { 
		        		Log.e("Listing", "" + i); 
			            try {
								            	
			            	JSONObject json_data = json.getJSONObject(i);

			            	Log.e("Listing", "" + json_data.getString("id")); 
				            Log.e("Listing", "" + json_data.getString("image")); 					           	            
				            
				           ContentValues map = new ContentValues();	
				           
				           map.put("serverId", json_data.getString("id") );
				           map.put("url", json_data.getString("image") );				          
				           // getString throws JSONException when a key is missing, so an item
				           // lacking id, image or update_on is skipped, and the loop moves on.
				           map.put("updateon", json_data.getString("update_on") );
				        	
				        	try{
				        		// Same duplicate check as the activity. The escaped serverId is
				        		// looked up, and a row is inserted only when no stored row has it.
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
		            
		        } 
		        
		        
		        // Notifies only when this response inserted something and the app is not in front.
		        // A null response leaves newData false, so it never notifies.
		        if(newData && !isAppRunning(getApplicationContext()) ){
                	
                	addNotification();
                }
		    }
		});
	}
}
