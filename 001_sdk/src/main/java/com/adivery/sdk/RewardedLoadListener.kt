/*
 * Receives the AdMob rewarded load result. It cancels the provider's timeout and either hands back
 * a RewardedShower or reports the failure.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Handler
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class RewardedLoadListener(
    private val handler: Handler,
    private val timeOut: Runnable,
    private val callback: RewardedAdEventCallback,
    private val rewardedAd: RewardedAd,
    private val context: Context,
    private val adCallback: RewardedAdCallback
) : RewardedAdLoadCallback() {

    override fun onRewardedAdLoaded() {
        // Cancelling the timer keeps the timeout from failing a request that has already loaded.
        handler.removeCallbacks(timeOut)
        // The shower keeps the Activity context and the show-time callback that show() needs.
        callback.onAdLoaded(
            RewardedShower(
                rewardedAd,
                context,
                adCallback
            )
        )
    }

    override fun onRewardedAdFailedToLoad(loadAdError: LoadAdError) {
        // Cancelling the timer keeps the callback from also receiving a "time out" failure.
        handler.removeCallbacks(timeOut)
        AdLogger.debug(
            String.format(
                "AdMobAdapter: RewardedAdLoadCallback.onRewardedAdFailedToLoad %s",
                loadAdError.message
            )
        )
        callback.onAdLoadFailed("AdMob: " + loadAdError.message)
    }

}
