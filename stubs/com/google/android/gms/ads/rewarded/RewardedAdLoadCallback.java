// Stand-in for the Google Mobile Ads SDK's rewarded-ad load callback (not served by any registry here).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

	public void onRewardedAdLoaded() {}

	public void onRewardedAdFailedToLoad(int errorCode) {}
}
