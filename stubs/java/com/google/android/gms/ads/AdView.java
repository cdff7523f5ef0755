// Stand-in for Google Mobile Ads' AdView, which is not rebuilt here: a plain empty View that has no ad to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Calls no listener, unlike the library's loadAd.
	 */
	public void loadAd(AdRequest request) {
		Log.i("Ads", "AdView: no ad to give (No fill)");
	}
}
