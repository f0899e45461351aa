/*
 * Keeps one ad race per placement id and fans its lifecycle events out to two audiences: all
 * global listeners, and the single listener registered for that placement. Interstitial, rewarded
 * and app-open ads are loaded at most once per id through the IfAbsent methods, then checked with
 * isReady and shown later. Banner and native loads are not stored; each call creates a fresh
 * loader. Only the rewarded path goes through ImpressionCapManager.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context

class PlacementAdManager(
    private val impressionCapManager: ImpressionCapManager,
    private val adivery: AdiverySdk
) {
    /**
     * Nothing in this class removes an entry, so once a placement has been loaded, even if that
     * load failed, the IfAbsent methods will not load it again.
     */
    private val placements = hashMapOf<String, AdRace<out AdEventListener, out Context>>()
    /**
     * Global listeners; every event for every placement is broadcast to all of them.
     */
    private val listeners = HashSet<ListenerWrapper>()
    /**
     * At most one listener per placement id; events are dispatched to it after the global
     * broadcast.
     */
    private val placementListeners = HashMap<String, ListenerWrapper>()

    /**
     * Returns the result of HashSet.add, which is false when an equal wrapper is already present.
     */
    internal fun addListener(listener: AdiveryListener) =
        listeners.add(ListenerWrapper(listener, this))

    /**
     * Matches on the wrapped listener rather than the wrapper itself; returns false when no
     * wrapper holds this listener.
     */
    internal fun removeListener(listener: AdiveryListener) =
        listeners.firstOrNull { it.wrappedListener == listener }
            ?.let { listeners.remove(it) } ?: false

    internal fun showAd(placementId: String) {
        // Does nothing when the placement is unknown or its ad is not available; show gets null as
        // its argument.
        placements[placementId]?.takeIf { it.isAdAvailable() }?.show(null)
    }

    internal fun loadInterstitialIfAbsent(context: Context, placementId: String) {
        if (placements[placementId] == null) {
            loadInterstitial(context, placementId)
        }
    }

    internal fun loadRewardedIfAbsent(context: Context, placementId: String) {
        if (placements[placementId] == null) {
            loadRewarded(context, placementId)
        }
    }

    /**
     * Unknown placements report false rather than throwing.
     */
    internal fun isReady(placementId: String) = placements[placementId]?.isAdAvailable() ?: false

    internal fun addPlacementListener(placementId: String, listener: AdiveryListener) {
        // Registering again for the same placement replaces the previous listener.
        placementListeners[placementId] = ListenerWrapper(listener, this)
    }

    internal fun removePlacementListener(placementId: String) {
        placementListeners.remove(placementId)
    }

    internal fun loadAppOpenIfAbsent(activity: Activity, placementId: String) {
        if (placements[placementId] == null) {
            loadAppOpen(activity, placementId)
        }
    }

    internal fun showAppOpen(activity: Activity, placementId: String) {
        // The as? cast means a placement that holds a non-app-open race is silently ignored here.
        placements[placementId]
            ?.let { it as? AppOpenRace }
            ?.takeIf { it.isAdAvailable() }
            ?.apply {
                showAppOpen(activity)
            }
    }

    /**
     * The banner loader is not kept in placements, so isReady and showAd know nothing about
     * banners.
     */
    internal fun loadBanner(context: Context, placementId: String, bannerSize: BannerSize, callback: BannerAdCallback) {
        val banner = BannerLoader(adivery, bannerSize)

        banner.loadAd(context, placementId, "BANNER", callback)
    }

    internal fun loadNative(context: Context, placementId: String, callback: NativeAdEventCallback) {
        val loader = NativeLoader(adivery)

        loader.loadAd(context, placementId, "NATIVE", callback)
    }

    private fun loadInterstitial(context: Context, placementId: String) {
        // The right-hand side is evaluated first, so loadAd is called before the race is put into
        // placements; a callback that fires synchronously would run while the map has no entry
        // yet.
        this.placements[placementId] = InterstitialNetworkLoader(adivery).also { loader ->
            loader.loadAd(context, placementId, "INTERSTITIAL", object : BaseAdCallback() {
                override fun onAdLoaded(loadedAd: ShowAction) {
                    // Keeps the base callback's handling of the loaded ad before any listener is
                    // told.
                    super.onAdLoaded(loadedAd)

                    listeners.broadcastInterstitialLoaded(placementId)
                    placementListeners.dispatchInterstitialLoaded(placementId)
                }

                // Load and show failures reach listeners as the same error event, carrying only
                // the reason text.
                override fun onAdLoadFailed(reason: String) {
                    listeners.broadcastError(placementId, reason)
                    placementListeners.dispatchError(placementId, reason)
                }

                override fun onAdShown() {
                    listeners.broadcastInterstitialShown(placementId)
                    placementListeners.dispatchInterstitialShown(placementId)
                }

                override fun onAdShowFailed(reason: String) {
                    listeners.broadcastError(placementId, reason)
                    placementListeners.dispatchError(placementId, reason)
                }

                override fun onAdClicked() {
                    listeners.broadcastInterstitialClicked(placementId)
                    placementListeners.dispatchInterstitialClicked(placementId)
                }

                override fun onAdClosed() {
                    listeners.broadcastInterstitialClosed(placementId)
                    placementListeners.dispatchInterstitialClosed(placementId)
                }
            })
        }
    }

    private fun loadRewarded(context: Context, placementId: String) {
        this.placements[placementId] = RewardedAdRace(adivery).also { loader ->
            loader.loadAd(context, placementId, "REWARDED", CappedAdCallback(placementId, impressionCapManager, object : RewardedAdEventCallback() {
                override fun onAdLoaded(loadedAd: ShowAction) {
                    super.onAdLoaded(loadedAd)

                    listeners.broadcastRewardedLoaded(placementId)
                    placementListeners.dispatchRewardedLoaded(placementId)
                }

                override fun onAdLoadFailed(reason: String) {
                    listeners.broadcastError(placementId, reason)
                    placementListeners.dispatchError(placementId, reason)
                }

                override fun onAdShown() {
                    listeners.broadcastRewardedShown(placementId)
                    placementListeners.dispatchRewardedShown(placementId)
                }

                override fun onAdShowFailed(reason: String) {
                    listeners.broadcastError(placementId, reason)
                    placementListeners.dispatchError(placementId, reason)
                }

                override fun onAdClicked() {
                    listeners.broadcastRewardedClicked(placementId)
                    placementListeners.dispatchRewardedClicked(placementId)
                }

                override fun onAdClosed(isRewarded: Boolean) {
                    // isRewarded is passed through unchanged, so listeners can tell a completed
                    // view from an early close.
                    listeners.broadcastRewardedClosed(placementId, isRewarded)
                    placementListeners.dispatchRewardedClosed(placementId, isRewarded)
                }
            }))
        }
    }

    private fun loadAppOpen(activity: Activity, placementId: String) {
        // As with the other formats, apply runs loadAd before the race is stored in placements.
        this.placements[placementId] =
            AppOpenRace(adivery).apply {
                // App-open loads take an Activity rather than a plain Context; showAppOpen also
                // needs one.
                loadAd(activity, placementId, "APP_OPEN", object : AppOpenCallback() {
                    override fun onAdLoaded(loadedAd: ShowAction) {
                        super.onAdLoaded(loadedAd)
                        listeners.broadcastAppOpenLoaded(placementId)
                        placementListeners.dispatchAppOpenLoaded(placementId)
                    }

                    override fun onAdShowFailed(reason: String) {
                        listeners.broadcastError(placementId, reason)
                        placementListeners.dispatchError(placementId, reason)
                    }

                    override fun onAdLoadFailed(reason: String) {
                        listeners.broadcastError(placementId, reason)
                        placementListeners.dispatchError(placementId, reason)
                    }

                    override fun onAdClosed() {
                        listeners.broadcastAppOpenClosed(placementId)
                        placementListeners.dispatchAppOpenClosed(placementId)
                    }

                    override fun onAdClicked() {
                        listeners.broadcastAppOpenClicked(placementId)
                        placementListeners.dispatchAppOpenClicked(placementId)
                    }

                    override fun onAdShown() {
                        listeners.broadcastAppOpenShown(placementId)
                        placementListeners.dispatchAppOpenShown(placementId)
                    }
                })
            }
    }
}
