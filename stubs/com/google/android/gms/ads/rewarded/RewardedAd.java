// Stand-in for the Google Mobile Ads SDK's rewarded ad (not served by any registry here): a load succeeds at once
// unless MobileAds.loadError is set; showing grants the reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public final class RewardedAd {

	private boolean loaded;

	public RewardedAd(Context context, String adUnitId) {}

	public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
		loaded = MobileAds.loadError == -1;
		if (loaded) callback.onRewardedAdLoaded();
		else callback.onRewardedAdFailedToLoad(MobileAds.loadError);
	}

	public boolean isLoaded() { return loaded; }

	public void show(Activity activity, RewardedAdCallback callback) {
		loaded = false;
		// Reports only the reward; the SDK's show also calls onRewardedAdOpened and
		// onRewardedAdClosed.
		callback.onUserEarnedReward(new RewardItem() {});
	}
}
