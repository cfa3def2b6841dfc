// Stand-in for the Google Mobile Ads SDK's reward (not served by any registry here).
package com.google.android.gms.ads.rewarded;

/**
 * Has no getType or getAmount, unlike the SDK's RewardItem.
 */
public interface RewardItem {}
