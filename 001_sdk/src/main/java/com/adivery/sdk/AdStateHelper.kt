/*
 * Routes ad lifecycle events (loaded, shown, closed, clicked) for interstitial, rewarded and
 * app-open formats, plus errors, to AdiveryListener objects in two ways. The Set extensions
 * broadcast an event to every listener in the set. The Map extensions deliver it only to the
 * single listener stored under the event's placement ID. Each function passes the placement ID on
 * unchanged, so a listener that serves several placements can tell them apart.
 */
package com.adivery.sdk

/**
 * Calls the listener once per element, in the set's own iteration order. An empty set makes this a
 * no-op, and a listener that throws stops the remaining ones from being notified.
 */
internal fun Set<AdiveryListener>.broadcastInterstitialLoaded(placementId: String) {
    for (s in this) {
        s.onInterstitialAdLoaded(placementId)
    }
}

internal fun Set<AdiveryListener>.broadcastInterstitialShown(placementId: String) {
    for (s in this) {
        s.onInterstitialAdShown(placementId)
    }
}

internal fun Set<AdiveryListener>.broadcastInterstitialClosed(placementId: String) {
    for (s in this) {
        s.onInterstitialAdClosed(placementId)
    }
}

internal fun Set<AdiveryListener>.broadcastInterstitialClicked(placementId: String) {
    for (s in this) {
        s.onInterstitialAdClicked(placementId)
    }
}

/**
 * Errors are reported through the listener's log method rather than a format-specific callback, so
 * one error path serves all three ad formats.
 */
internal fun Set<AdiveryListener>.broadcastError(placementId: String, reason: String) {
    for (s in this) {
        s.log(placementId, reason)
    }
}

internal fun Set<AdiveryListener>.broadcastRewardedLoaded(placementId: String) {
    for (s in this) {
        s.onRewardedAdLoaded(placementId)
    }
}

internal fun Set<AdiveryListener>.broadcastRewardedShown(placementId: String) {
    for (s in this) {
        s.onRewardedAdShown(placementId)
    }
}

/**
 * The rewarded flag is passed through untouched; whether the reward was earned is decided by the
 * caller, not here.
 */
internal fun Set<AdiveryListener>.broadcastRewardedClosed(placementId: String, rewarded: Boolean) {
    for (s in this) {
        s.onRewardedAdClosed(placementId, rewarded)
    }
}

internal fun Set<AdiveryListener>.broadcastRewardedClicked(placementId: String) {
    for (s in this) {
        s.onRewardedAdClicked(placementId)
    }
}

internal fun Set<AdiveryListener>.broadcastAppOpenLoaded(placementId: String) {
    for (s in this) {
        s.onAppOpenAdLoaded(placementId)
    }
}

internal fun Set<AdiveryListener>.broadcastAppOpenShown(placementId: String) {
    for (s in this) {
        s.onAppOpenAdShown(placementId)
    }
}

internal fun Set<AdiveryListener>.broadcastAppOpenClosed(placementId: String) {
    for (s in this) {
        s.onAppOpenAdClosed(placementId)
    }
}

internal fun Set<AdiveryListener>.broadcastAppOpenClicked(placementId: String) {
    for (s in this) {
        s.onAppOpenAdClicked(placementId)
    }
}

/**
 * Looks up the listener keyed by placement ID, and the safe call skips the callback when there is
 * no entry, so events for unregistered placements are silently dropped. For example, with only
 * "p1" in the map, dispatching for "p2" does nothing.
 */
internal fun Map<String, AdiveryListener>.dispatchInterstitialLoaded(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onInterstitialAdLoaded(placementId)
}

internal fun Map<String, AdiveryListener>.dispatchInterstitialShown(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onInterstitialAdShown(placementId)
}

internal fun Map<String, AdiveryListener>.dispatchInterstitialClosed(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onInterstitialAdClosed(placementId)
}

internal fun Map<String, AdiveryListener>.dispatchInterstitialClicked(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onInterstitialAdClicked(placementId)
}

/**
 * As in the Set version, an error goes through log, but it reaches only this placement's listener
 * and is dropped if the placement has no entry.
 */
internal fun Map<String, AdiveryListener>.dispatchError(placementId: String, reason: String) {
    val wrapper = this[placementId]
    wrapper?.log(placementId, reason)
}

internal fun Map<String, AdiveryListener>.dispatchRewardedLoaded(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onRewardedAdLoaded(placementId)
}

internal fun Map<String, AdiveryListener>.dispatchRewardedShown(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onRewardedAdShown(placementId)
}

internal fun Map<String, AdiveryListener>.dispatchRewardedClosed(
    placementId: String,
    rewarded: Boolean
) {
    val wrapper = this[placementId]
    wrapper?.onRewardedAdClosed(placementId, rewarded)
}

internal fun Map<String, AdiveryListener>.dispatchRewardedClicked(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onRewardedAdClicked(placementId)
}

internal fun Map<String, AdiveryListener>.dispatchAppOpenLoaded(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onAppOpenAdLoaded(placementId)
}

internal fun Map<String, AdiveryListener>.dispatchAppOpenShown(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onAppOpenAdShown(placementId)
}

internal fun Map<String, AdiveryListener>.dispatchAppOpenClosed(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onAppOpenAdClosed(placementId)
}

internal fun Map<String, AdiveryListener>.dispatchAppOpenClicked(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onAppOpenAdClicked(placementId)
}
