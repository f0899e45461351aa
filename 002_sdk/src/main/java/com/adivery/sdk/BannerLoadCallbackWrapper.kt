/*
 * Relays banner load events from a network loader to the caller's banner callback and settles the
 * load task; once the task is inactive, every event is dropped.
 */
package com.adivery.sdk

import android.view.View

/**
 * Forwards events only while loadTask.isActive is true.
 */
class BannerLoadCallbackWrapper(
    private val loadTask: AdLoadTask,
    private val callback: AdiveryBannerCallback
) : AdiveryBannerCallback() {
    override fun onAdLoaded(adView: View) {
        if (loadTask.isActive) {
            callback.onAdLoaded(adView)
            loadTask.notifySuccess()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        // A load failure goes to the load task only, not to the caller's callback.
        if (loadTask.isActive) loadTask.notifyFailure(reason)
    }

    override fun onAdShowFailed(reason: String) {
        if (loadTask.isActive) callback.onAdShowFailed(reason)
    }

    override fun onAdClicked() {
        if (loadTask.isActive) callback.onAdClicked()
    }
}
