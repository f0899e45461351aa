/*
 * Sits between the SDK's ad callbacks and the app's listener: every callback records an analytics
 * event first, then checks or updates the per-placement state before deciding whether to call
 * `wrapped`. Click, show and close callbacks are always forwarded; only load callbacks are
 * filtered. One state map, keyed by placement id alone, is shared by the interstitial, rewarded
 * and app-open paths. The expected order per placement is loaded, shown, closed, and a close can
 * itself produce a loaded callback through `adManager`.
 */
package com.adivery.sdk

import com.adivery.sdk.AdPlacementManager as AdManager

// Wraps an AdiveryListener: tracks Analytics events ("Ad Loaded", "Ad Clicked", ...)
// tagged with placement type and id, and forwards the callbacks to `wrapped`.
// `placementStates` remembers whether a placement was loaded, shown or closed, so a
// load is only reported once until the ad is closed; on close, a placement that is
// still ready is reported as loaded again. Log messages are only passed on for
// placements that aren't ready, or for a few fixed messages.
internal class AnalyticsListener(val wrapped: AdiveryListener, private val adManager: AdManager) :
    AdiveryListener() {
    /**
     * Maps a placement id to its last known AdState; a missing entry means no load has been
     * forwarded yet. Entries are only overwritten, never removed.
     */
    private val placementStates = HashMap<String, AdState>()

    override fun log(placement: String, message: String) {
        // A ready placement has its messages dropped unless the message is one of the three fixed
        // strings, so "Internal error" always passes while any other message for a ready placement
        // stays silent.
        if (!adManager.isAdReady(placement) ||
            "Impression cap exceeded" == message ||
            "Internal error" == message ||
            "Placement id not active" == message
        ) {
            wrapped.log(placement, message)
        }
    }

    override fun onInterstitialAdLoaded(placement: String) {
        Analytics.track(
            "Ad Loaded", mutableMapOf(
                "Placement Type" to "Interstitial",
                "Placement ID" to placement
            )
        )
        // Forwards only on the first load or after a close; a repeated load while LOADED or SHOWN
        // is still tracked for analytics but not passed to the app.
        when (placementStates[placement]) {
            null, AdState.CLOSED -> {
                wrapped.onInterstitialAdLoaded(placement)
                placementStates[placement] = AdState.LOADED
            }
            else -> {}
        }
    }

    override fun onInterstitialAdClicked(placement: String) {
        Analytics.track(
            "Ad Clicked", mutableMapOf(
                "Placement Type" to "Interstitial",
                "Placement ID" to placement
            )
        )
        wrapped.onInterstitialAdClicked(placement)
    }

    override fun onInterstitialAdClosed(placement: String) {
        Analytics.track(
            "Ad Closed", mutableMapOf(
                "Placement Type" to "Interstitial",
                "Placement ID" to placement
            )
        )
        wrapped.onInterstitialAdClosed(placement)
        // CLOSED is set after the close is forwarded, then replaced by LOADED if the manager
        // already holds another ready ad. The app gets a loaded callback without waiting for a new
        // load, and no "Ad Loaded" event is tracked for it.
        placementStates[placement] = AdState.CLOSED
        if (adManager.isAdReady(placement)) {
            placementStates[placement] = AdState.LOADED
            wrapped.onInterstitialAdLoaded(placement)
        }
    }

    override fun onInterstitialAdShown(placement: String) {
        Analytics.track(
            "Ad Shown", mutableMapOf(
                "Placement Type" to "Interstitial",
                "Placement ID" to placement
            )
        )
        // SHOWN blocks load forwarding until the matching close callback arrives.
        placementStates[placement] = AdState.SHOWN
        wrapped.onInterstitialAdShown(placement)
    }

    override fun onRewardedAdClicked(placement: String) {
        Analytics.track(
            "Ad Clicked", mutableMapOf(
                "Placement Type" to "Rewarded",
                "Placement ID" to placement
            )
        )
        wrapped.onRewardedAdClicked(placement)
    }

    override fun onRewardedAdClosed(placement: String, rewarded: Boolean) {
        Analytics.track(
            "Ad Closed", mutableMapOf(
                "Placement Type" to "Rewarded",
                "Placement ID" to placement
            )
        )
        // `rewarded` reaches only the app listener; the tracked event carries no reward flag.
        wrapped.onRewardedAdClosed(placement, rewarded)
        placementStates[placement] = AdState.CLOSED
        if (adManager.isAdReady(placement)) {
            placementStates[placement] = AdState.LOADED
            wrapped.onRewardedAdLoaded(placement)
        }
    }

    override fun onRewardedAdLoaded(placement: String) {
        Analytics.track(
            "Ad Loaded", mutableMapOf(
                "Placement Type" to "Rewarded",
                "Placement ID" to placement
            )
        )
        // Same gate as the interstitial path, but the state is written before the forward rather
        // than after.
        when (placementStates[placement]) {
            null, AdState.CLOSED -> {
                placementStates[placement] = AdState.LOADED
                wrapped.onRewardedAdLoaded(placement)
            }
            else -> {}
        }
    }

    override fun onRewardedAdShown(placement: String) {
        Analytics.track(
            "Ad Shown", mutableMapOf(
                "Placement Type" to "Rewarded",
                "Placement ID" to placement
            )
        )
        placementStates[placement] = AdState.SHOWN
        wrapped.onRewardedAdShown(placement)
    }

    override fun onAppOpenAdClicked(placement: String) {
        Analytics.track(
            "Ad Clicked", mutableMapOf(
                "Placement Type" to "AppOpen",
                "Placement ID" to placement
            )
        )
        wrapped.onAppOpenAdClicked(placement)
    }

    override fun onAppOpenAdClosed(placement: String) {
        Analytics.track(
            "Ad Closed", mutableMapOf(
                "Placement Type" to "AppOpen",
                "Placement ID" to placement
            )
        )
        wrapped.onAppOpenAdClosed(placement)
        // Same close-then-reload sequence as the interstitial and rewarded paths, using the
        // app-open callbacks.
        placementStates[placement] = AdState.CLOSED
        if (adManager.isAdReady(placement)) {
            placementStates[placement] = AdState.LOADED
            wrapped.onAppOpenAdLoaded(placement)
        }
    }

    override fun onAppOpenAdLoaded(placement: String) {
        Analytics.track(
            "Ad Loaded", mutableMapOf(
                "Placement Type" to "AppOpen",
                "Placement ID" to placement
            )
        )
        when (placementStates[placement]) {
            null, AdState.CLOSED -> {
                placementStates[placement] = AdState.LOADED
                wrapped.onAppOpenAdLoaded(placement)
            }
            else -> {}
        }
    }

    override fun onAppOpenAdShown(placement: String) {
        Analytics.track(
            "Ad Shown", mutableMapOf(
                "Placement Type" to "AppOpen",
                "Placement ID" to placement
            )
        )
        placementStates[placement] = AdState.SHOWN
        wrapped.onAppOpenAdShown(placement)
    }
}
