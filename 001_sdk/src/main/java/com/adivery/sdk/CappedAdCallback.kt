/*
 * Wraps a rewarded-ad callback to apply an impression cap per placement and to send every event
 * through runOnMainThread. On load, the caller receives a ShowAction that first asks
 * impressionCapManager.isAllowed. It calls the real show only when allowed, and reports a show
 * failure otherwise. Each onAdShown records an impression before it is passed on. The optional
 * rewardListener runs before onAdClosed, only for rewarded closes.
 */
package com.adivery.sdk

class CappedAdCallback(
    private val placementId: String,
    private val impressionCapManager: ImpressionCapManager,
    private val rewardedListener: RewardedAdEventCallback
) : RewardedAdEventCallback() {
    lateinit var rewardListener: () -> Unit

    override fun onAdLoaded(loadedAd: ShowAction) {
        super.onAdLoaded(loadedAd)
        runOnMainThread {
            rewardedListener.onAdLoaded(object :
                ShowAction() {
                override fun show() {
                    if (impressionCapManager.isAllowed(placementId)) {
                        loadedAd.show()
                    } else {
                        // Goes through this class's onAdShowFailed, so the caller gets the failure
                        // on the main thread and the underlying show is never called.
                        onAdShowFailed("Impression Cap exceeded.")
                    }
                }
            })
        }
    }

    override fun onAdLoadFailed(reason: String) {
        runOnMainThread {
            rewardedListener.onAdLoadFailed(reason)
        }
    }

    override fun onAdShown() {
        // Recorded right away on the calling thread, before the forwarded event is posted.
        impressionCapManager.recordImpression(placementId)
        runOnMainThread {
            rewardedListener.onAdShown()
        }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread {
            rewardedListener.onAdShowFailed(reason)
        }
    }

    override fun onAdClicked() {
        runOnMainThread {
            rewardedListener.onAdClicked()
        }
    }

    override fun onAdClosed(isRewarded: Boolean) {
        runOnMainThread {
            // The isInitialized check lets the reward listener stay unset without an access error.
            if (isRewarded && this::rewardListener.isInitialized) rewardListener.invoke()
            rewardedListener.onAdClosed(isRewarded)
        }
    }
}
