/*
 * Wraps an interstitial callback and forwards each of its six events, with the same argument, to
 * that callback through runOnMainThread. The caller gets control back without waiting on the
 * wrapped callback beyond what runOnMainThread does.
 */
package com.adivery.sdk

import com.adivery.sdk.AdNetworkBase as LoadedAd
import com.adivery.sdk.InterstitialCallback as AdCallback

/**
 * Every event reaches the wrapped callback through runOnMainThread instead of a direct call.
 */
class CallbackDispatcher(private val callback: AdCallback) : AdCallback() {
    override fun onAdClicked() {
        runOnMainThread {
            callback.onAdClicked()
        }
    }

    override fun onAdShown() {
        runOnMainThread {
            callback.onAdShown()
        }
    }

    override fun onAdClosed() {
        runOnMainThread {
            callback.onAdClosed()
        }
    }

    override fun onAdLoaded(loadedAd: LoadedAd) {
        // Only onAdLoaded also runs the base class handling. That step happens on the calling
        // thread, before the forward to the wrapped callback is posted.
        super.onAdLoaded(loadedAd)
        runOnMainThread {
            callback.onAdLoaded(loadedAd)
        }
    }

    override fun onAdLoadFailed(reason: String) {
        runOnMainThread {
            callback.onAdLoadFailed(reason)
        }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread {
            callback.onAdShowFailed(reason)
        }
    }

}
