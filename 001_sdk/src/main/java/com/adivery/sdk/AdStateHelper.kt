package com.adivery.sdk

/**
 * Each broadcast helper calls the same callback on every listener in the set, in the set's
 * iteration order. An empty set does nothing.
 */
internal fun Set<ListenerWrapper>.broadcastInterstitialLoaded(placementId: String) {
    for (s in this) {
        s.onInterstitialAdLoaded(placementId)
    }
}

internal fun Set<ListenerWrapper>.broadcastInterstitialShown(placementId: String) {
    for (s in this) {
        s.onInterstitialAdShown(placementId)
    }
}

internal fun Set<ListenerWrapper>.broadcastInterstitialClosed(placementId: String) {
    for (s in this) {
        s.onInterstitialAdClosed(placementId)
    }
}

internal fun Set<ListenerWrapper>.broadcastInterstitialClicked(placementId: String) {
    for (s in this) {
        s.onInterstitialAdClicked(placementId)
    }
}

/**
 * Errors reach each listener only through its log method, with the placement id and reason. There
 * is no separate error callback.
 */
internal fun Set<ListenerWrapper>.broadcastError(placementId: String, reason: String) {
    for (s in this) {
        s.log(placementId, reason)
    }
}

internal fun Set<ListenerWrapper>.broadcastRewardedLoaded(placementId: String) {
    for (s in this) {
        s.onRewardedAdLoaded(placementId)
    }
}

internal fun Set<ListenerWrapper>.broadcastRewardedShown(placementId: String) {
    for (s in this) {
        s.onRewardedAdShown(placementId)
    }
}

/**
 * The rewarded flag is passed on unchanged, so every listener sees the same outcome for this
 * close.
 */
internal fun Set<ListenerWrapper>.broadcastRewardedClosed(placementId: String, rewarded: Boolean) {
    for (s in this) {
        s.onRewardedAdClosed(placementId, rewarded)
    }
}

internal fun Set<ListenerWrapper>.broadcastRewardedClicked(placementId: String) {
    for (s in this) {
        s.onRewardedAdClicked(placementId)
    }
}

internal fun Set<ListenerWrapper>.broadcastAppOpenLoaded(placementId: String) {
    for (s in this) {
        s.onAppOpenAdLoaded(placementId)
    }
}

internal fun Set<ListenerWrapper>.broadcastAppOpenShown(placementId: String) {
    for (s in this) {
        s.onAppOpenAdShown(placementId)
    }
}

internal fun Set<ListenerWrapper>.broadcastAppOpenClosed(placementId: String) {
    for (s in this) {
        s.onAppOpenAdClosed(placementId)
    }
}

internal fun Set<ListenerWrapper>.broadcastAppOpenClicked(placementId: String) {
    for (s in this) {
        s.onAppOpenAdClicked(placementId)
    }
}

/**
 * Dispatch helpers notify only the single listener registered under this placement id. If no
 * listener is registered under it, the event is silently dropped.
 */
internal fun HashMap<String, ListenerWrapper>.dispatchInterstitialLoaded(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onInterstitialAdLoaded(placementId)
}

internal fun HashMap<String, ListenerWrapper>.dispatchInterstitialShown(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onInterstitialAdShown(placementId)
}

internal fun HashMap<String, ListenerWrapper>.dispatchInterstitialClosed(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onInterstitialAdClosed(placementId)
}

internal fun HashMap<String, ListenerWrapper>.dispatchInterstitialClicked(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onInterstitialAdClicked(placementId)
}

/**
 * This uses the same lookup as the other dispatch helpers, so an unregistered placement id means
 * the reason is never logged anywhere.
 */
internal fun HashMap<String, ListenerWrapper>.dispatchError(placementId: String, reason: String) {
    val wrapper = this[placementId]
    wrapper?.log(placementId, reason)
}

internal fun HashMap<String, ListenerWrapper>.dispatchRewardedLoaded(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onRewardedAdLoaded(placementId)
}

internal fun HashMap<String, ListenerWrapper>.dispatchRewardedShown(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onRewardedAdShown(placementId)
}

/**
 * Only the wrapper keyed by this placement id learns whether the reward was earned.
 */
internal fun HashMap<String, ListenerWrapper>.dispatchRewardedClosed(
    placementId: String,
    rewarded: Boolean
) {
    val wrapper = this[placementId]
    wrapper?.onRewardedAdClosed(placementId, rewarded)
}

internal fun HashMap<String, ListenerWrapper>.dispatchRewardedClicked(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onRewardedAdClicked(placementId)
}

internal fun HashMap<String, ListenerWrapper>.dispatchAppOpenLoaded(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onAppOpenAdLoaded(placementId)
}

internal fun HashMap<String, ListenerWrapper>.dispatchAppOpenShown(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onAppOpenAdShown(placementId)
}

internal fun HashMap<String, ListenerWrapper>.dispatchAppOpenClosed(placementId: String) {
    val wrapper = this[placementId]
    wrapper?.onAppOpenAdClosed(placementId)
}
