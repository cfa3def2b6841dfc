/*
 * Wraps one interstitial ad for MainActivity, loading, showing and reloading it while also acting
 * as its listener. After each close, or when showAd finds nothing loaded, it posts a snackbar that
 * names the selected server as disconnected.
 */
package com.jalnorex.freefastvpn;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * Loads one interstitial on creation and loads the next one after each onAdClosed().
 */
public final class InterstitialAdController extends AdListener {

	/**
	 * Created on first use and bound to mainActivity at that moment, so the constructor must
	 * assign mainActivity before it calls getInterstitial.
	 */
	private final @NonNull Lazy interstitial = LazyKt.lazy(new Function0<InterstitialAd>() {
		@Override
		public final @NonNull InterstitialAd invoke() {
			return new InterstitialAd(mainActivity);
		}
	});

	private final @NonNull MainActivity mainActivity;

	public InterstitialAdController(@NonNull MainActivity mainActivity) {
		super();

		this.mainActivity = mainActivity;
		InterstitialAd interstitial = getInterstitial();

		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitial.setAdListener(this);
		loadAd();
	}

	private final @NonNull InterstitialAd getInterstitial() { return (InterstitialAd) interstitial.getValue(); }

	public final boolean isLoaded() { return getInterstitial().isLoaded(); }

	public final void loadAd() { getInterstitial().loadAd(AdHelper.getAdRequest()); }

	@Override
	public final void onAdLoaded() {}

	@Override
	public final void onAdClosed() {
		int selectedIndex = VpnManager.instance.getSelectedIndex();

		String location = VpnManager.instance.getServers().get(selectedIndex).getLocation();
		String disconnected = mainActivity.getString(R.string.disconnected, location);
		mainActivity.showSnackbar(disconnected);

		loadAd();
	}

	@Override
	public final void onAdFailedToLoad(int errorCode) {
		// Load failures are reported through AdHelper under InterstitialAd; the next load comes
		// from showAd falling back to onAdClosed, or from a direct loadAd call.
		AdHelper.reportAdError(mainActivity, "InterstitialAd", errorCode);
	}

	@Override
	public final void onAdOpened() {}

	public final void showAd() {
		// When no ad is ready, onAdClosed() runs directly, so the snackbar and the reload happen either
		// way.
		if (getInterstitial().isLoaded()) getInterstitial().show();
		else onAdClosed();
	}
}
