// Stands in for the Google Mobile Ads SDK: the callback of a rewarded ad load.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** Old API: the ad given to the RewardedAd constructor has loaded. */
    public void onRewardedAdLoaded() {
    }

    /** Old API. */
    public void onRewardedAdFailedToLoad(LoadAdError error) {
    }
}
