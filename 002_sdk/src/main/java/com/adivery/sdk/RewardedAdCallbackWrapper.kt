/*
 * Sits between a rewarded ad network and the app's RewardedCallback, relaying each event through
 * runOnMainThread and enforcing an impression cap. The loaded ad is handed on wrapped, so a later
 * show() first asks the ImpressionLimiter about the placement. A shown event records the
 * impression. A reward listener set beforehand runs before the app's dismiss callback, but only
 * when the ad rewarded.
 */
package com.adivery.sdk

class RewardedAdCallbackWrapper(
    private val placementId: String, private val manager: ImpressionLimiter,
    private val callback: RewardedCallback
) :
    RewardedCallback() {
    private var rewardListener: (() -> Unit)? = null
    fun setRewardListener(rewardedListener: () -> Unit) {
        rewardListener = rewardedListener
    }

    override fun onAdLoaded(loadedAd: AdNetworkBase) {
        super.onAdLoaded(loadedAd)
        runOnMainThread {
            callback.onAdLoaded(object : AdNetworkBase() {
                override fun getName(): String = loadedAd.getName()

                override fun isAvailable(): Boolean = loadedAd.isAvailable()

                override fun show(showFailed: (() -> Unit)?) {
                    if (manager.isAllowed(placementId)) {
                        loadedAd.show(showFailed)
                    } else {
                        // This is routed through the wrapper's own onAdShowFailed so the failure
                        // reaches the app inside runOnMainThread.
                        this@RewardedAdCallbackWrapper.onAdShowFailed("Impression Cap exceeded.")
                    }
                }

            })
        }
    }

    override fun onAdLoadFailed(reason: String) {

        runOnMainThread {
            callback.onAdLoadFailed(reason)
        }
    }

    override fun onAdShown() {
        // The impression is recorded at once, outside the posted block, so the next isAllowed
        // check already counts it.
        manager.recordImpression(placementId)
        runOnMainThread { callback.onAdShown() }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread { callback.onAdShowFailed(reason) }
    }

    override fun onAdClicked() {
        runOnMainThread { callback.onAdClicked() }
    }

    override fun onDismissed(isRewarded: Boolean) {
        runOnMainThread {
            if (isRewarded) {
                rewardListener?.invoke()
            }
            callback.onDismissed(isRewarded)
        }
    }
}
