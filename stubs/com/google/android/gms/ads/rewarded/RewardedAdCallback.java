// Stand-in for the Google Mobile Ads SDK's rewarded-ad callback (not served by any registry here).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

	public abstract void onUserEarnedReward(RewardItem reward);

	public void onRewardedAdFailedToShow(int errorCode) {}
}
