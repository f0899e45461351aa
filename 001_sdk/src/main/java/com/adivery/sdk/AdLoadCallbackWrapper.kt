/*
 * Passes ad events to the wrapped callback only while the loader handle reports it is running, so
 * events that arrive after that are dropped.
 */
package com.adivery.sdk

class AdLoadCallbackWrapper(private val adLoader: AdLoaderHandle, private val callback: BaseAdCallback) : BaseAdCallback() {
    override fun onAdClosed() {
        if (adLoader.isRunning) {
            callback.onAdClosed()
        }
    }

    override fun onAdClicked() {
        if (adLoader.isRunning) {
            callback.onAdClicked()
        }
    }

    override fun onAdLoaded(ad: ShowAction) {
        if (adLoader.isRunning) {
            callback.onAdLoaded(ad)
            // The callback gets the ad before the handle is told the load succeeded.
            adLoader.notifySuccess()
        }
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isRunning) {
            callback.onAdShowFailed(reason)
        }
    }

    override fun onAdLoadFailed(reason: String) {
        if (adLoader.isRunning) {
            // A load failure goes to the handle, not the wrapped callback.
            adLoader.notifyFailure(reason)
        }
    }

    override fun onAdShown() {
        if (adLoader.isRunning) {
            callback.onAdShown()
        }
    }
}
