// Stand-in for Google Mobile Ads' InterstitialAd, which is not rebuilt here: it has no ad to give, so every
// load answers the listener with ERROR_CODE_NO_FILL and isLoaded stays false.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	/**
	 * Calls the listener at once, inside loadAd; the library answers later.
	 */
	public void loadAd(AdRequest request) {
		Log.i("Ads", "InterstitialAd: no ad to give (No fill)");
		if (listener != null) {
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
