/*
 * Turns Chartboost rewarded-video events into calls on the caller's callback. Each handler acts
 * only when the event's location equals adUnitId, so events for other locations are ignored.
 * Completion sets the loader's reward flag and closing reads it, so the dismissal reports a reward
 * only if completion came first.
 */
package com.adivery.sdk

import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Model.CBError.CBImpressionError

class ChartboostRewardedDelegate(
    private val adUnitId: String,
    private val callback: RewardedCallback,
    private val loader: ChartboostLoader,
    private val network: ChartboostRewardedAdapter
) : ChartboostDelegate() {
    override fun didCacheRewardedVideo(location: String?) {
        if (location == adUnitId) {
            // location matched the non-null adUnitId, so it cannot be null here.
            callback.onAdLoaded(ChartboostRewardedAd(location!!))
        }
    }

    override fun didClickRewardedVideo(location: String?) {
        if (location == adUnitId) {
            callback.onAdClicked()
        }
    }
    override fun didCloseRewardedVideo(location: String?) {
        if (location == adUnitId) {
            callback.onDismissed(loader.rewardEarned)
        }
    }

    /**
     * Left empty; dismissal is reported from didCloseRewardedVideo.
     */
    override fun didDismissRewardedVideo(location: String?) {
    }

    override fun didCompleteRewardedVideo(location: String?, reward: Int) {
        if (location == adUnitId) {
            loader.rewardEarned = true
            val placement = network.findPlacement(adUnitId)
            placement?.network?.events?.enqueueEvents("complete")
        }
    }

    override fun didDisplayRewardedVideo(location: String?) {
        if (location == adUnitId) {
            callback.onAdShown()
            network.findPlacement(adUnitId)?.network?.events?.enqueueEvents("impression")
        }
    }

    override fun didFailToLoadRewardedVideo(location: String?, error: CBImpressionError?) {
        if (location == adUnitId) {
            // The error is formatted as a string, giving "null" when none is passed.
            callback.onAdLoadFailed("$error")
            network.findPlacement(adUnitId)?.stream?.scheduleRetry()
        }
    }
}
