/*
 * Filters and reorders ad callbacks per placement on their way to the app's listener.
 * placementStates holds each placement's last reported state: shown and closed callbacks update
 * it, and a load callback is forwarded only when the placement has no state yet or is CLOSED. On
 * close, adManager is asked whether another ad is already ready; if so, the state becomes LOADED
 * and a load is forwarded at once, so a later real load callback is swallowed. log uses the same
 * manager to hide most messages for placements that already have a ready ad.
 */
package com.adivery.sdk

import java.util.HashMap

/**
 * Wraps an AdiveryListener and reproduces the Adivery callback order:
 * closing an ad reports onAdClosed and, if the next ad is already ready,
 * immediately reports onAdLoaded as well. Repeated load callbacks for a
 * placement are only forwarded after it was closed.
 */
class AdiveryListenerWrapper(
    val wrappedListener: AdiveryListener,
    private val adManager: AdPlacementManager
) : AdiveryListener() {
    /**
     * Keyed by placement id; entries are only overwritten, never removed, so a placement stays
     * tracked for the wrapper's lifetime.
     */
    private val placementStates = HashMap<String, AdState>()

    override fun log(placementId: String, message: String) {
        // Placements with a ready ad only pass on these errors.
        if (adManager.isAdReady(placementId) && message != "Impression cap exceeded" && message != "Internal error" && message != "Placement id not active")
            return

        wrappedListener.log(placementId, message)
    }

    override fun onInterstitialAdLoaded(placement: String) {
        val state = placementStates[placement]
        // Example: first load (null, forwarded, LOADED), second load (LOADED, dropped), shown
        // (SHOWN), close with nothing ready (CLOSED), next load forwarded again.
        if (state != null && state != AdState.CLOSED)
            return

        wrappedListener.onInterstitialAdLoaded(placement)
        placementStates[placement] = AdState.LOADED
    }

    override fun onInterstitialAdClicked(placement: String) {
        wrappedListener.onInterstitialAdClicked(placement)
    }

    override fun onInterstitialAdClosed(placement: String) {
        wrappedListener.onInterstitialAdClosed(placement)
        placementStates[placement] = AdState.CLOSED

        // Checked after the state becomes CLOSED; when true the state jumps to LOADED, so a real
        // load callback arriving afterwards is dropped.
        if (adManager.isAdReady(placement)) {
            placementStates[placement] = AdState.LOADED
            wrappedListener.onInterstitialAdLoaded(placement)
        }
    }

    override fun onInterstitialAdShown(placement: String) {
        // Set before forwarding, so a load that arrives while the ad is on screen is dropped.
        placementStates[placement] = AdState.SHOWN
        wrappedListener.onInterstitialAdShown(placement)
    }

    override fun onRewardedAdClicked(placement: String) {
        wrappedListener.onRewardedAdClicked(placement)
    }

    override fun onRewardedAdClosed(placement: String, rewarded: Boolean) {
        wrappedListener.onRewardedAdClosed(placement, rewarded)
        placementStates[placement] = AdState.CLOSED

        if (adManager.isAdReady(placement)) {
            placementStates[placement] = AdState.LOADED
            wrappedListener.onRewardedAdLoaded(placement)
        }
    }

    override fun onRewardedAdLoaded(placement: String) {
        val state = placementStates[placement]
        if (state != null && state != AdState.CLOSED)
            return

        placementStates[placement] = AdState.LOADED
        wrappedListener.onRewardedAdLoaded(placement)
    }

    override fun onRewardedAdShown(placement: String) {
        placementStates[placement] = AdState.SHOWN
        wrappedListener.onRewardedAdShown(placement)
    }

    override fun onAppOpenAdClicked(placement: String) {
        wrappedListener.onAppOpenAdClicked(placement)
    }

    override fun onAppOpenAdClosed(placement: String) {
        wrappedListener.onAppOpenAdClosed(placement)
        placementStates[placement] = AdState.CLOSED

        if (adManager.isAdReady(placement)) {
            placementStates[placement] = AdState.LOADED
            wrappedListener.onAppOpenAdLoaded(placement)
        }
    }

    override fun onAppOpenAdLoaded(placement: String) {
        val state = placementStates[placement]
        if (state != null && state != AdState.CLOSED)
            return

        placementStates[placement] = AdState.LOADED
        wrappedListener.onAppOpenAdLoaded(placement)
    }

    override fun onAppOpenAdShown(placement: String) {
        placementStates[placement] = AdState.SHOWN
        wrappedListener.onAppOpenAdShown(placement)
    }
}
