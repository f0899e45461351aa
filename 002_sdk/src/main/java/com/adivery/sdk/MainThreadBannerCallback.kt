/*
 * Wraps an AdiveryBannerCallback so that each of its four banner events is handed to
 * runOnMainThread, which calls the wrapped callback with the same argument.
 */
package com.adivery.sdk

import android.view.View

class MainThreadBannerCallback(private val callback: AdiveryBannerCallback) : AdiveryBannerCallback() {
    override fun onAdLoaded(adView: View) {
        runOnMainThread { callback.onAdLoaded(adView) }
    }

    override fun onAdLoadFailed(reason: String) {
        runOnMainThread { callback.onAdLoadFailed(reason) }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread { callback.onAdShowFailed(reason) }
    }

    override fun onAdClicked() {
        runOnMainThread { callback.onAdClicked() }
    }
}
