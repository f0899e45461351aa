package com.adivery.sdk

/**
 * Posts every event to the main thread, so the wrapped callback can touch UI whatever thread
 * raised the event.
 */
class MainThreadNativeCallback(private val callback: AdiveryNativeCallback) : AdiveryNativeCallback() {
    override fun onAdLoaded(ad: NativeAd) {
        TaskRunner.runOnMainThread { callback.onAdLoaded(ad) }
    }

    override fun onAdShown() {
        TaskRunner.runOnMainThread { callback.onAdShown() }
    }

    override fun onAdLoadFailed(reason: String) {
        TaskRunner.runOnMainThread { callback.onAdLoadFailed(reason) }
    }

    override fun onAdClicked() {
        TaskRunner.runOnMainThread { callback.onAdClicked() }
    }

    override fun onAdShowFailed(reason: String) {
        TaskRunner.runOnMainThread { callback.onAdShowFailed(reason) }
    }
}
