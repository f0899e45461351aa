package com.adivery.sdk

/**
 * Forwards events only while adLoader.isLoaded is true. Events that arrive at any other time are
 * dropped.
 */
class LoaderCallback(private val adLoader: AdLoadTask,
                     private val callback: InterstitialCallback) : InterstitialCallback() {
    override fun onAdLoaded(ad: AdNetworkBase) {
        if (adLoader.isLoaded) {
            callback.onAdLoaded(ad)
            // The ad reaches the callback before the task is told of success.
            adLoader.notifySuccess()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        if (adLoader.isLoaded) {
            // Failures go only to the task, not to the wrapped callback.
            adLoader.notifyFailure(reason)
        }
    }

    override fun onAdShown() {
        if (adLoader.isLoaded) {
            callback.onAdShown()
        }
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isLoaded) {
            callback.onAdShowFailed(reason)
        }
    }

    override fun onAdClicked() {
        if (adLoader.isLoaded) {
            callback.onAdClicked()
        }
    }

    override fun onAdClosed() {
        if (adLoader.isLoaded) {
            callback.onAdClosed()
        }
    }
}
