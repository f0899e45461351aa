// Stands in for the Google Mobile Ads SDK (old API): the show callbacks of a rewarded ad.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

public abstract class RewardedAdCallback {

    public void onUserEarnedReward(RewardItem reward) {
    }

    public void onRewardedAdFailedToShow(AdError error) {
    }

    public void onRewardedAdClosed() {
    }

    public void onRewardedAdOpened() {
    }
}
