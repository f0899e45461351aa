/*
 * Forwards native ad events to the caller's callback only while the owning AdLoadTask is active,
 * and drops them otherwise. A load failure is reported to the task alone, never to the wrapped
 * callback.
 */
package com.adivery.sdk

class NativeCallbackWrapper(private val adLoader: AdLoadTask, private val callback: AdiveryNativeCallback) : AdiveryNativeCallback() {
    override fun onAdLoaded(ad: NativeAd) {
        if (adLoader.isActive) {
            // The callback receives the ad before the task is marked successful.
            callback.onAdLoaded(ad)
            adLoader.notifySuccess()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        if (adLoader.isActive) {
            adLoader.notifyFailure(reason)
        }
    }

    override fun onAdClicked() {
        if (adLoader.isActive) {
            callback.onAdClicked()
        }
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isActive) {
            callback.onAdShowFailed(reason)
        }
    }

    override fun onAdShown() {
        if (adLoader.isActive) {
            callback.onAdShown()
        }
    }
}
