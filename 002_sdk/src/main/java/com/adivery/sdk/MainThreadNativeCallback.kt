/*
 * Wraps an AdiveryNativeCallback and relays each of its five events to the wrapped callback with
 * the same arguments, with every call placed inside a runOnMainThread block.
 */
package com.adivery.sdk

class MainThreadNativeCallback(private val callback: AdiveryNativeCallback) : AdiveryNativeCallback() {
    override fun onAdLoaded(ad: NativeAd) {
        runOnMainThread { callback.onAdLoaded(ad) }
    }

    override fun onAdShown() {
        runOnMainThread { callback.onAdShown() }
    }

    override fun onAdLoadFailed(reason: String) {
        runOnMainThread { callback.onAdLoadFailed(reason) }
    }

    override fun onAdClicked() {
        runOnMainThread { callback.onAdClicked() }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread { callback.onAdShowFailed(reason) }
    }
}
