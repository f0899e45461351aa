package com.adivery.sdk

import android.view.View

/**
 * Posts every event to the main thread, so loaders may report from any thread while callers can
 * touch views safely.
 */
internal class MainThreadBannerCallback(private val callback: AdiveryBannerCallback) : AdiveryBannerCallback() {
    override fun onAdLoaded(adView: View) {
        // The view is handed over only inside the posted task, never on the calling thread.
        TaskRunner.runOnMainThread { callback.onAdLoaded(adView) }
    }

    override fun onAdLoadFailed(reason: String) {
        TaskRunner.runOnMainThread { callback.onAdLoadFailed(reason) }
    }

    override fun onAdShowFailed(reason: String) {
        TaskRunner.runOnMainThread { callback.onAdShowFailed(reason) }
    }

    override fun onAdClicked() {
        TaskRunner.runOnMainThread { callback.onAdClicked() }
    }
}
