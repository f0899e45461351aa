/*
 * Routes IronSource's manual-load rewarded video events to a RewardedCallback. Reward state lives
 * on the RewardedLoader: the rewarded event sets loader.rewardEarned, and the close event reports
 * that value through onDismissed. A reward therefore counts only if it arrives before the close.
 * The ready event wraps the adapter in an IronSourceRewardedAd.
 */
package com.adivery.sdk

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener

class RewardedListenerImpl(
    private val callback: RewardedCallback,
    private val loader: RewardedLoader,
    private val adapter: IronSourceAdapter
) : RewardedVideoManualListener {

    override fun onRewardedVideoAdOpened() {
        callback.onAdShown()
    }

    override fun onRewardedVideoAdClosed() {
        // Passes loader.rewardEarned, which this listener sets only in onRewardedVideoAdRewarded.
        // Removing the listener afterwards means a later load must register a new one.
        callback.onDismissed(loader.rewardEarned)
        IronSource.removeRewardedVideoListener()
    }

    /**
     * Availability changes are ignored, because under manual loading readiness is reported only
     * through onRewardedVideoAdReady.
     */
    override fun onRewardedVideoAvailabilityChanged(available: Boolean) {}

    override fun onRewardedVideoAdStarted() {
    }

    override fun onRewardedVideoAdEnded() {
    }

    override fun onRewardedVideoAdRewarded(placement: Placement?) {
        loader.rewardEarned = true
    }

    override fun onRewardedVideoAdShowFailed(error: IronSourceError?) {
        callback.onAdShowFailed(error?.errorMessage ?: "Internal error")
    }

    override fun onRewardedVideoAdClicked(placement: Placement?) {
        callback.onAdClicked()
    }

    override fun onRewardedVideoAdReady() {
        callback.onAdLoaded(IronSourceRewardedAd(adapter))
    }

    override fun onRewardedVideoAdLoadFailed(error: IronSourceError?) {
        // A null error puts the text "null" into the message.
        callback.onAdLoadFailed("IronSource load failed: ${error?.errorMessage}")
    }
}
