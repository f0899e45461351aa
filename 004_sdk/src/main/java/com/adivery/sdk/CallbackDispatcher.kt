package com.adivery.sdk

/**
 * Every event reaches the wrapped callback through Scheduler.post instead of a direct call.
 */
class CallbackDispatcher(private val callback: AdCallback) : AdCallback() {
    override fun onAdClicked() {
        Scheduler.post {
            callback.onAdClicked()
        }
    }

    override fun onAdShown() {
        Scheduler.post {
            callback.onAdShown()
        }
    }

    override fun onAdDismissed() {
        Scheduler.post {
            callback.onAdDismissed()
        }
    }

    override fun onAdLoaded(loadedAd: LoadedAd) {
        // Only onAdLoaded also runs the base implementation, and it does so before posting.
        super.onAdLoaded(loadedAd)
        Scheduler.post {
            callback.onAdLoaded(loadedAd)
        }
    }

    override fun onAdLoadFailed(reason: String) {
        Scheduler.post {
            callback.onAdLoadFailed(reason)
        }
    }

    override fun onAdShowFailed(reason: String) {
        Scheduler.post {
            callback.onAdShowFailed(reason)
        }
    }

}
