/*
 * Handles AdMob show-time events for a rewarded ad. A reward enqueues a "complete" event on the
 * placement found by ad unit id and sets the provider's rewarded flag. Closing reports that flag
 * and then reloads the placement stream.
 */
package com.adivery.sdk

import android.os.Handler
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback

internal class RewardedCallbackListener(
    private val callback: RewardedAdEventCallback,
    private val provider: RewardedAdProvider,
    private val adapter: AdmobAdapter,
    private val adUnitId: String,
    private val handler: Handler,
    private val timeOut: Runnable
) : RewardedAdCallback() {

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        // The placement is looked up by ad unit id; if none matches, the event is skipped but the
        // rewarded flag is still set.
        val placement = adapter.findPlacement(adUnitId)
        placement?.network?.events?.enqueueEvents("complete")
        provider.rewarded = true
    }

    override fun onRewardedAdFailedToShow(adError: AdError) {
        handler.removeCallbacks(timeOut)
        AdLogger.debug(
            String.format(
                "RewardedAdCallback.onRewardedAdFailedToShow %s %s",
                adError.code,
                adError.message
            )
        )
        // A failure to show is reported through onAdLoadFailed with the AdMob message.
        callback.onAdLoadFailed("AdMob: " + adError.message)
    }

    /**
     * Reports the provider flag set in onUserEarnedReward, then calls load on the placement
     * stream.
     */
    override fun onRewardedAdClosed() {
        callback.onAdClosed(provider.rewarded)
        val placement = adapter.findPlacement(adUnitId)
        placement?.stream?.load()
    }

    override fun onRewardedAdOpened() {
        // Opening the ad is reported as shown.
        callback.onAdShown()
    }

}
