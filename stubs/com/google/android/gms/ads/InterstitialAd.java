// Stand-in for the Google Mobile Ads SDK's interstitial (not served by any registry here): a load succeeds at once
// unless MobileAds.loadError is set; showing opens and closes the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

	private AdListener listener = new AdListener() {};
	private boolean loaded;

	public InterstitialAd(Context context) {}

	/**
	 * Ignores the ID, unlike the SDK, where a unit ID must be set before loadAd.
	 */
	public void setAdUnitId(String adUnitId) {}

	public void setAdListener(AdListener listener) { this.listener = listener; }

	public void loadAd(AdRequest request) {
		loaded = MobileAds.loadError == -1;
		if (loaded) listener.onAdLoaded();
		else listener.onAdFailedToLoad(MobileAds.loadError);
	}

	public boolean isLoaded() { return loaded; }

	public void show() {
		Log.i("MobileAds", "Interstitial shown");
		loaded = false;
		listener.onAdOpened();
		listener.onAdClosed();
	}
}
