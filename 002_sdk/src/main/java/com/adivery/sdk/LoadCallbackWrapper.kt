/*
 * Relays interstitial events to the caller's callback and settles the load task. A load success or
 * a show failure ends the task, while a load failure is reported to the task only.
 */
package com.adivery.sdk

/**
 * Forwards events only while adLoader.isActive is true. Otherwise they are dropped.
 */
class LoadCallbackWrapper(
    private val adLoader: AdLoadTask,
    private val callback: InterstitialCallback
) : InterstitialCallback() {
    override fun onAdClicked() {
        if (adLoader.isActive) callback.onAdClicked()
    }

    override fun onAdClosed() {
        if (adLoader.isActive) callback.onAdClosed()
    }

    override fun onAdLoaded(ad: AdNetworkBase) {
        if (adLoader.isActive) {
            // The caller gets the ad before the task is marked successful.
            callback.onAdLoaded(ad)
            adLoader.notifySuccess()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        if (adLoader.isActive) {
            adLoader.notifyFailure(reason)
        }
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isActive) {
            callback.onAdShowFailed(reason)
            adLoader.notifyFailure(reason)
        }
    }

    override fun onAdShown() {
        if (adLoader.isActive) {
            callback.onAdShown()
        }
    }
}
