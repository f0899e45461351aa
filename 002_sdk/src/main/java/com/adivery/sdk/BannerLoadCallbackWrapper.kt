package com.adivery.sdk

import android.view.View

/**
 * Forwards events only while adLoader.isLoaded is true.
 */
class BannerLoadCallbackWrapper(
    private val adLoader: AdLoadTask,
    private val callback: AdiveryBannerCallback
) : AdiveryBannerCallback() {
    override fun onAdLoaded(adView: View) {
        if (adLoader.isLoaded) {
            callback.onAdLoaded(adView)
            adLoader.notifySuccess()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        // A load failure goes only to the task, never to callback.onAdLoadFailed.
        if (adLoader.isLoaded) adLoader.notifyFailure(reason)
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isLoaded) callback.onAdShowFailed(reason)
    }

    override fun onAdClicked() {
        if (adLoader.isLoaded) callback.onAdClicked()
    }
}
