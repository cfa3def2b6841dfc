/*
 * Loads a rewarded ad for the activity and ties the VPN toggle to how it turns out. A loaded ad
 * re-enables the button and is shown at once. The connection is toggled when the reward is earned,
 * when the ad fails to load or to show, or when showAd finds no loaded ad. Earning the reward also
 * saves its time, which shouldShowAd uses to skip ads for the next 30 minutes.
 */
package com.jalnorex.freefastvpn;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public final class RewardedVideoAd {
   private final RewardedAdLoadCallback loadCallback;
   private RewardedAd rewardedAd;
   private final RewardedAdCallback rewardCallback;
   private final MainActivity activity;

   public RewardedVideoAd(MainActivity activity) {
      super();
      this.activity = activity;
      this.loadCallback = new RewardedAdLoadCallback() {
         @Override
         public void onRewardedAdLoaded() {
            RewardedVideoAd.this.activity.enableConnectButton();
            RewardedVideoAd.this.showAd();
         }

         @Override
         public void onRewardedAdFailedToLoad(int errorCode) {
            RewardedVideoAd.this.activity.enableConnectButton();
            VpnManager.instance.toggleConnection(RewardedVideoAd.this.activity);
            // The error code is also sent to AdHelper under the RewardAd type for analytics.
            AdHelper.reportAdError(RewardedVideoAd.this.activity, "RewardAd", errorCode);
         }
      };
      this.rewardCallback = new RewardedAdCallback() {
         @Override
         public void onUserEarnedReward(RewardItem reward) {
            VpnManager.instance.toggleConnection(RewardedVideoAd.this.activity);
            RewardedVideoAd.this.activity.saveTimestamp(System.currentTimeMillis());
         }

         @Override
         public void onRewardedAdFailedToShow(int errorCode) {
            VpnManager.instance.toggleConnection(RewardedVideoAd.this.activity);
         }
      };
   }

   public final void loadAd() {
      // Each load builds a fresh RewardedAd and replaces the field, so showAd always uses the
      // latest instance.
      RewardedAd ad = new RewardedAd(this.activity, "ca-app-pub-0000000000000000/0000000000");
      this.rewardedAd = ad;
      ad.loadAd(AdHelper.getAdRequest(), this.loadCallback);
   }

   public final void showAd() {
      // Needs loadAd to have run first, since the field is set only there.
      RewardedAd ad = this.rewardedAd;
      if (ad.isLoaded()) {
         ad.show(this.activity, this.rewardCallback);
      } else {
         VpnManager.instance.toggleConnection(this.activity);
      }

   }
}
