/*
 * Loads rewarded ads from one network adapter and forwards every adapter event to the wrapped
 * callback. The adapter stream is built from three pieces: a callback that relays events and
 * reloads after dismissal, a factory that sets the reward listener before creating the ad, and a
 * consumer that checks the impression cap before showing.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context

class RewardedAdLoader(adivery: SdkCore) :
    RaceAdLoaderBase<RewardedAdCallbackWrapper, Context>(adivery) {
    override fun loadFromNetwork(
        context: Context,
        placementId: String,
        adNetwork: AdNetworks.Network,
        networkAdapter: AdBase,
        serverResponse: AdNetworks.AdResponse,
        callback: RewardedAdCallbackWrapper
    ) {
        networkAdapter.createStream(context, placementId, "REWARDED", adNetwork, serverResponse,
            object : RewardedCallback() {
                override fun onAdLoaded(loadedAd: AdNetworkBase) {
                    super.onAdLoaded(loadedAd)
                    callback.onAdLoaded(loadedAd)
                }

                override fun onAdLoadFailed(reason: String) {
                    callback.onAdLoadFailed(reason)
                }

                override fun onAdShown() {
                    callback.onAdShown()
                }

                override fun onAdShowFailed(reason: String) {
                    callback.onAdShowFailed(reason)
                }

                override fun onAdClicked() {
                    callback.onAdClicked()
                }

                override fun onDismissed(isRewarded: Boolean) {
                    callback.onDismissed(isRewarded)
                    // After a dismissal, the placement's stream is reloaded so another ad can be
                    // fetched. Nothing happens if the placement or stream is missing.
                    networkAdapter.findPlacement(placementId)?.stream?.reload()
                }
            }, {
                // On reward, the listener queues a "complete" event, but only when lastResponse
                // and its events are both non-null.
                callback.setRewardListener {
                    lastResponse?.events?.enqueueEvents("complete")
                }
                networkAdapter.createRewardedInterstitial()
            }, consumer = { _, showFailed ->
                val ad = networkAdapter.findPlacement(placementId)?.stream?.fetchedObject
                val impressionLimiter = adivery.impressionLimiter
                // Without an impression limiter the show is always allowed. When the impression cap
                // denies it, the failure is reported and false is returned.
                if (impressionLimiter != null && !impressionLimiter.isAllowed(placementId)) {
                    callback.onAdShowFailed("Impression cap exceeded")
                    false
                } else {
                    // An activity-based ad needs an Activity context. With any other context a
                    // non-null ad gets show.
                    if (context is Activity && ad is BaseActivityListener) {
                        ad.onActivityReady(context)
                    } else if (ad != null) {
                        ad.show(showFailed)
                    }
                    // The fetched object is cleared after every allowed attempt, whether or not an
                    // ad was shown, so a repeated call finds null and shows nothing.
                    networkAdapter.findPlacement(placementId)?.stream?.fetchedObject = null
                    true
                }
            })
    }
}
