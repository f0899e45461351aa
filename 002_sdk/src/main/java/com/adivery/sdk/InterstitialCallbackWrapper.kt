/*
 * Decorates an InterstitialCallback with impression capping and main-thread delivery. Every event
 * is forwarded to the wrapped callback inside runOnMainThread. onAdLoaded hands out a proxy ad
 * whose show asks the ImpressionLimiter first. onAdShown records the impression before forwarding,
 * so the cap count grows only with shows that were reported.
 */
package com.adivery.sdk

class InterstitialCallbackWrapper(
    private val placementId: String,
    private val manager: ImpressionLimiter,
    private val callback: InterstitialCallback
) : InterstitialCallback() {
    override fun onAdLoaded(loadedAd: AdNetworkBase) {
        super.onAdLoaded(loadedAd)
        runOnMainThread {
            // The proxy delegates name and availability to the real ad and only adds the cap check
            // to show.
            callback.onAdLoaded(object : AdNetworkBase() {
                override fun getName(): String = loadedAd.getName()

                override fun isAvailable(): Boolean = loadedAd.isAvailable()

                override fun show(onShowFailed: (() -> Unit)?) {
                    if (manager.isAllowed(placementId)) {
                        loadedAd.show(onShowFailed)
                    } else {
                        // A refused show goes through this wrapper's own onAdShowFailed, so the
                        // message still reaches the caller on the main thread; onShowFailed is not
                        // invoked on this path.
                        this@InterstitialCallbackWrapper.onAdShowFailed("Impression Cap exceeded.")
                    }
                }

            })
        }
    }

    override fun onAdLoadFailed(reason: String) {
        runOnMainThread { callback.onAdLoadFailed(reason) }
    }

    override fun onAdShown() {
        // Recorded on the calling thread, before the hop to the main thread.
        manager.recordImpression(placementId)
        runOnMainThread { callback.onAdShown() }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread { callback.onAdShowFailed(reason) }
    }

    override fun onAdClicked() {
        runOnMainThread { callback.onAdClicked() }
    }

    override fun onAdClosed() {
        runOnMainThread { callback.onAdClosed() }
    }
}
