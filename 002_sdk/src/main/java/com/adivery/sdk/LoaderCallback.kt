/*
 * Sits between a network loader and the caller's InterstitialCallback for one AdLoadTask, which
 * InterstitialLoaderBase creates for each load.
 */
package com.adivery.sdk

/**
 * Forwards events only while adLoader.isActive is true. Events that arrive at any other time are
 * dropped.
 */
class LoaderCallback(private val adLoader: AdLoadTask,
                     private val callback: InterstitialCallback) : InterstitialCallback() {
    override fun onAdLoaded(ad: AdNetworkBase) {
        if (adLoader.isActive) {
            callback.onAdLoaded(ad)
            // The ad reaches the caller before the task is told of success.
            adLoader.notifySuccess()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        if (adLoader.isActive) {
            // Load failures go to the task only, never to the wrapped callback.
            adLoader.notifyFailure(reason)
        }
    }

    override fun onAdShown() {
        if (adLoader.isActive) {
            callback.onAdShown()
        }
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isActive) {
            callback.onAdShowFailed(reason)
        }
    }

    override fun onAdClicked() {
        if (adLoader.isActive) {
            callback.onAdClicked()
        }
    }

    override fun onAdClosed() {
        if (adLoader.isActive) {
            callback.onAdClosed()
        }
    }
}
