/*
 * Wraps the app's AdiveryListener and keeps a per-placement state of LOADED, SHOWN or CLOSED in
 * stateMap, shared by interstitial, rewarded and app-open events. A loaded event passes through
 * only when the placement has no state yet or was last closed, so repeats while an ad is loaded or
 * showing are dropped. On close, the wrapper asks the PlacementAdManager whether another ad is
 * ready and, if so, reports it as loaded right away. Clicks pass through without touching the
 * state.
 */
package com.adivery.sdk

// Forwards listener events while suppressing repeated "loaded" notifications for a placement.
class ListenerWrapper(
    val wrappedListener: AdiveryListener,
    private val adManager: PlacementAdManager
) : AdiveryListener() {
    private val stateMap = HashMap<String, AdState>()

    /**
     * Log messages are forwarded only while the manager has no ready ad for the placement.
     */
    override fun log(placementId: String, message: String) {
        if (!adManager.isReady(placementId)) {
            wrappedListener.log(placementId, message)
        }
    }

    override fun onInterstitialAdLoaded(placementId: String) {
        // Example: the sequence loaded, loaded, shown, loaded forwards only the first event; after
        // a close with nothing ready, the next loaded is forwarded again.
        val state = stateMap[placementId]
        if (state == null || state === AdState.CLOSED) {
            wrappedListener.onInterstitialAdLoaded(placementId)
            stateMap[placementId] = AdState.LOADED
        }
    }

    override fun onInterstitialAdClicked(placementId: String) {
        wrappedListener.onInterstitialAdClicked(placementId)
    }

    override fun onInterstitialAdClosed(placement: String) {
        wrappedListener.onInterstitialAdClosed(placement)
        stateMap[placement] = AdState.CLOSED
        // When an ad is already ready, LOADED is set here, so the network's own later loaded event
        // for that ad is dropped.
        if (adManager.isReady(placement)) {
            stateMap[placement] = AdState.LOADED
            wrappedListener.onInterstitialAdLoaded(placement)
        }
    }

    override fun onInterstitialAdShown(placementId: String) {
        stateMap[placementId] = AdState.SHOWN
        wrappedListener.onInterstitialAdShown(placementId)
    }

    override fun onRewardedAdClicked(placementId: String) {
        wrappedListener.onRewardedAdClicked(placementId)
    }

    override fun onRewardedAdClosed(placementId: String, isRewarded: Boolean) {
        wrappedListener.onRewardedAdClosed(placementId, isRewarded)
        stateMap[placementId] = AdState.CLOSED
        if (adManager.isReady(placementId)) {
            stateMap[placementId] = AdState.LOADED
            wrappedListener.onRewardedAdLoaded(placementId)
        }
    }

    override fun onRewardedAdLoaded(placementId: String) {
        val state = stateMap[placementId]
        if (state == null || state === AdState.CLOSED) {
            stateMap[placementId] = AdState.LOADED
            wrappedListener.onRewardedAdLoaded(placementId)
        }
    }

    override fun onRewardedAdShown(placementId: String) {
        stateMap[placementId] = AdState.SHOWN
        wrappedListener.onRewardedAdShown(placementId)
    }

    override fun onAppOpenAdClicked(placementId: String) {
        wrappedListener.onAppOpenAdClicked(placementId)
    }

    override fun onAppOpenAdClosed(placementId: String) {
        wrappedListener.onAppOpenAdClosed(placementId)
        stateMap[placementId] = AdState.CLOSED
        if (adManager.isReady(placementId)) {
            stateMap[placementId] = AdState.LOADED
            wrappedListener.onAppOpenAdLoaded(placementId)
        }
    }

    override fun onAppOpenAdLoaded(placementId: String) {
        val state = stateMap[placementId]
        if (state == null || state === AdState.CLOSED) {
            stateMap[placementId] = AdState.LOADED
            wrappedListener.onAppOpenAdLoaded(placementId)
        }
    }

    override fun onAppOpenAdShown(placementId: String) {
        stateMap[placementId] = AdState.SHOWN
        wrappedListener.onAppOpenAdShown(placementId)
    }
}
