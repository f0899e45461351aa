/*
 * Passes native ad events to the wrapped callback only while the loader handle is running; a load
 * failure goes to the handle instead.
 */
package com.adivery.sdk

class NativeAdLoadCallbackWrapper(private val adLoader: AdLoaderHandle, private val callback: NativeAdEventCallback) : NativeAdEventCallback() {
    override fun onAdLoaded(ad: NativeAd) {
        if (adLoader.isRunning) {
            callback.onAdLoaded(ad)
            // The callback receives the ad before the handle is told the load succeeded.
            adLoader.notifySuccess()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        if (adLoader.isRunning) {
            adLoader.notifyFailure(reason)
        }
    }

    override fun onAdClicked() {
        if (adLoader.isRunning) {
            callback.onAdClicked()
        }
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isRunning) {
            callback.onAdShowFailed(reason)
        }
    }

    override fun onAdShown() {
        if (adLoader.isRunning) {
            callback.onAdShown()
        }
    }
}
