/*
 * Shows the splash layout and posts a message that arrives 3.5 seconds later. The handler then
 * starts HomeActivity and finishes the splash. onCreate also starts jokesService unless the
 * activity manager already lists it as running, and onDestroy drops the pending message.
 */
package com.calvano.urdulateefay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

@SuppressLint("NewApi")
public class SplashActivity extends Activity {

/** Duration of wait **/
    private final static long SPLASHTIME = 3500L;

    /** Used for splashscreen */
    private final static int STOPSPLASH = 0;

    /**
     * Set to this in onCreate before the delayed message is sent. The handler uses it to start
     * HomeActivity and to finish the splash.
     */
    Context context;

    /** Used for splashscreen */
    @SuppressLint("HandlerLeak")
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case STOPSPLASH: {
                    // Open the home screen
                    final Intent intent = new Intent(context, HomeActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // Remove activity
                    ((Activity) context).finish();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

   
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		 context = this;
		// Display welcome splash screen
	        final Message msg = new Message();
	        msg.what = STOPSPLASH;
	        // SPLASHTIME is in milliseconds, so the home screen opens after 3500 ms unless
	        // onDestroy removes the message first.
	        splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	        
	        if(!isMyServiceRunning()){
	    		startService(new Intent(getBaseContext(), jokesService.class));
	        }
	}


	@Override
	protected void onDestroy() {
		// Leaving the splash early, as with back, must not open the home screen afterwards.
		splashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}

	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service. A match is by exact class name, so
	    // only this app's jokesService counts.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (jokesService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
