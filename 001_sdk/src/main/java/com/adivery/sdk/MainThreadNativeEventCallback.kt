/*
 * Wraps a native-ad callback and posts each of its five events through runOnMainThread to the
 * wrapped callback, unchanged and unfiltered, with no state of its own. AdiverySdk.loadNative uses
 * it for the caller's callback.
 */
package com.adivery.sdk

class MainThreadNativeEventCallback(private val callback: NativeAdEventCallback) :
    NativeAdEventCallback() {

    override fun onAdLoaded(ad: NativeAd) {
        runOnMainThread {
            callback.onAdLoaded(ad)
        }
    }

    override fun onAdShown() {
        runOnMainThread {
            callback.onAdShown()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        runOnMainThread {
            callback.onAdLoadFailed(reason)
        }

    }

    override fun onAdClicked() {
        runOnMainThread {
            callback.onAdClicked()
        }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread {
            callback.onAdShowFailed(reason)
        }
    }
}
