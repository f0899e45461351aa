/*
 * Keeps at most one interstitial, rewarded or app-open loader per placement id in adRaces. The
 * load*IfAbsent methods create these loaders, and isAdReady, showAd and showAppOpen read them
 * later, so a caller loads first and shows once the loader reports ready. Each loader's events are
 * sent to two listener groups: first every wrapper in listeners, then the single wrapper kept for
 * that placement id in placementListeners. Banner and native loads build a new loader on each call
 * and report straight to the caller's callback. The load methods return nothing, so results arrive
 * only through listeners or callbacks.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.view.View

class AdPlacementManager(
    private val impressionCapManager: ImpressionLimiter,
    private val adivery: SdkCore
) {
    /**
     * Listeners added through addListener; each one receives every event of every placement.
     */
    private val listeners = HashSet<AdiveryListenerWrapper>()
    /**
     * Holds one wrapper per placement id, which receives only that placement's events, after the
     * global listeners have received them.
     */
    private val placementListeners = HashMap<String, AdiveryListenerWrapper>()

    /**
     * Banner and native loads are never stored here, so isAdReady, showAd and cancelAll never
     * cover them.
     */
    private val adRaces = HashMap<String, RaceAdLoaderBase<out AdiveryCallback, out Any>>()

    /**
     * Returns the HashSet add result, so whether adding the same listener twice is refused depends
     * on how AdiveryListenerWrapper defines equality.
     */
    fun addListener(listener: AdiveryListener): Boolean {
        return this.listeners.add(AdiveryListenerWrapper(listener, this))
    }

    fun removeListener(listener: AdiveryListener): Boolean {
        // Matches on the wrapped listener with ==, which finds the wrapper made by addListener;
        // only the first match is removed, and false comes back when nothing matched.
        val wrapper = this.listeners.firstOrNull { it.wrappedListener == listener }
        return wrapper != null && this.listeners.remove(wrapper)
    }

    fun showAd(placementId: String) {
        // Does nothing when no loader is stored for the id or the stored one is not ready yet, and
        // no error event is raised in that case.
        val loader = this.adRaces[placementId]
        if (loader?.isReady() == true) {
            AdiveryLogger.logInfo("consumable Ad found")
            loader.show()
        }
    }

    fun loadInterstitialIfAbsent(context: Context, placementId: String) {
        val placement = this.adRaces[placementId]
        // Any stored loader blocks a new load, even one that failed or was already shown;
        // cancelAll only stops existing loaders.
        if (placement != null) {
            return
        }

        this.loadInterstitial(context, placementId)
    }

    fun loadRewardedIfAbsent(context: Context, placementId: String) {
        val placement = this.adRaces[placementId]
        // As with interstitials, any stored loader blocks a new rewarded load, whatever state that
        // loader is in.
        if (placement != null) {
            return
        }

        this.loadRewarded(context, placementId)
    }

    fun isAdReady(placementId: String): Boolean {
        // False both when nothing was loaded for the id and when the stored loader has not become
        // ready.
        return this.adRaces[placementId]?.isReady() ?: false
    }

    fun setPlacementListener(placementId: String, listener: AdiveryListener) {
        // The map keeps one wrapper per id, so a new listener replaces the earlier one instead of
        // being added beside it.
        this.placementListeners.remove(placementId)
        this.placementListeners[placementId] = AdiveryListenerWrapper(listener, this)
    }

    fun removePlacementListener(placementId: String) {
        this.placementListeners.remove(placementId)
    }

    fun loadAppOpenIfAbsent(activity: Activity, placementId: String) {
        val placement = this.adRaces[placementId]
        if (placement != null) {
            return
        }

        this.loadAppOpen(activity, placementId)
    }

    fun showAppOpen(activity: Activity, placementId: String) {
        // The as? cast yields null when the id holds an interstitial or rewarded loader, so
        // nothing is shown for such ids.
        val placement = this.adRaces[placementId] as? AppOpenLoader
        if (placement?.isReady() == true) {
            placement?.showAd(activity)
        }
    }

    fun loadBanner(
        context: Context,
        placementId: String,
        bannerSize: BannerSize,
        callback: AdiveryBannerCallback,
        retryOnError: Boolean
    ) {
        // A new loader is built on every call and never kept in adRaces; retryOnError goes both to
        // the loader's constructor and to loadAdInOrder.
        BannerAdLoader(
            this.adivery,
            bannerSize,
            retryOnError
        ).loadAdInOrder(
            context,
            placementId,
            "BANNER",
            callback,
            retryOnError = retryOnError
        )
    }

    fun loadNative(
        context: Context,
        placementId: String,
        callback: AdiveryNativeCallback,
        view: View?,
        count: Int,
        retryOnError: Boolean
    ) {
        val adLoader =
            NativeAdLoader(
                this.adivery,
                count,
                retryOnError
            )

        // The loader is handed to the view before loadAdInOrder starts; a null view or another
        // view type leaves the loader attached nowhere.
        if (view is AdiveryNativeAdViewBase) {
            view.adLoader = adLoader
        }

        adLoader.loadAdInOrder(
            context,
            placementId,
            "NATIVE",
            callback,
            count,
            retryOnError
        )
    }

    /**
     * Stops every stored loader from fetching again; the loaders stay stored.
     */
    fun cancelAll() {
        this.adRaces.keys.forEach {
            this.adRaces[it]?.cancel()
        }
    }

    private fun loadInterstitial(context: Context, placementId: String) {
        // A fresh loader on each call; this method is reached only through
        // loadInterstitialIfAbsent, which has already checked that the id is free.
        val loader = InterstitialLoader(this.adivery)
        loader.startRace(
            context,
            placementId,
            "INTERSTITIAL",
            InterstitialCallbackWrapper(
                placementId, this.impressionCapManager,
                object : InterstitialCallback() {
                    // super.onAdLoaded runs before any listener hears of the load.
                    override fun onAdLoaded(loadedAd: AdNetworkBase) {
                        super.onAdLoaded(loadedAd)
                        this@AdPlacementManager.listeners.broadcastInterstitialLoaded(placementId)
                        this@AdPlacementManager.placementListeners.dispatchInterstitialLoaded(placementId)
                    }

                    // Load failures and show failures both become the same error event, so
                    // listeners can tell them apart only by the reason text.
                    override fun onAdLoadFailed(reason: String) {
                        this@AdPlacementManager.listeners.broadcastError(placementId, reason)
                        this@AdPlacementManager.placementListeners.dispatchError(placementId, reason)
                    }

                    override fun onAdShown() {
                        this@AdPlacementManager.listeners.broadcastInterstitialShown(placementId)
                        this@AdPlacementManager.placementListeners.dispatchInterstitialShown(placementId)
                    }

                    override fun onAdShowFailed(reason: String) {
                        this@AdPlacementManager.listeners.broadcastError(placementId, reason)
                        this@AdPlacementManager.placementListeners.dispatchError(placementId, reason)
                    }

                    override fun onAdClicked() {
                        this@AdPlacementManager.listeners.broadcastInterstitialClicked(placementId)
                        this@AdPlacementManager.placementListeners.dispatchInterstitialClicked(placementId)
                    }

                    override fun onAdClosed() {
                        this@AdPlacementManager.listeners.broadcastInterstitialClosed(placementId)
                        this@AdPlacementManager.placementListeners.dispatchInterstitialClosed(placementId)
                    }
                })
        )
        // The loader is stored only after startRace returns, so while startRace runs, isAdReady
        // and showAd still find no loader for this id.
        this.adRaces[placementId] = loader
    }

    private fun loadRewarded(context: Context, placementId: String) {
        val loader = RewardedAdLoader(this.adivery)
        loader.startRace(
            context,
            placementId,
            "REWARDED",
            RewardedAdCallbackWrapper(
                placementId, this.impressionCapManager,
                object : RewardedCallback() {
                    override fun onAdLoaded(loadedAd: AdNetworkBase) {
                        super.onAdLoaded(loadedAd)
                        this@AdPlacementManager.listeners.broadcastRewardedLoaded(placementId)
                        this@AdPlacementManager.placementListeners.dispatchRewardedLoaded(placementId)
                    }

                    override fun onAdLoadFailed(reason: String) {
                        this@AdPlacementManager.listeners.broadcastError(placementId, reason)
                        this@AdPlacementManager.placementListeners.dispatchError(placementId, reason)
                    }

                    override fun onAdShown() {
                        this@AdPlacementManager.listeners.broadcastRewardedShown(placementId)
                        this@AdPlacementManager.placementListeners.dispatchRewardedShown(placementId)
                    }

                    override fun onAdShowFailed(reason: String) {
                        this@AdPlacementManager.listeners.broadcastError(placementId, reason)
                        this@AdPlacementManager.placementListeners.dispatchError(placementId, reason)
                    }

                    override fun onAdClicked() {
                        this@AdPlacementManager.listeners.broadcastRewardedClicked(placementId)
                        this@AdPlacementManager.placementListeners.dispatchRewardedClicked(placementId)
                    }

                    // The isRewarded flag from the dismissal is passed along with the closed
                    // event, so listeners learn whether the dismissal came with a reward.
                    override fun onDismissed(isRewarded: Boolean) {
                        this@AdPlacementManager.listeners.broadcastRewardedClosed(placementId, isRewarded)
                        this@AdPlacementManager.placementListeners.dispatchRewardedClosed(placementId, isRewarded)
                    }
                })
        )
        this.adRaces[placementId] = loader
    }

    private fun loadAppOpen(activity: Activity, placementId: String) {
        // Unlike the interstitial and rewarded paths, the callback here is wrapped in
        // MainThreadAdCallback with no impressionCapManager, and startRace receives the Activity
        // as its context.
        val loader = AppOpenLoader(this.adivery)
        loader.startRace(
            activity,
            placementId,
            "APP_OPEN",
            MainThreadAdCallback(object : InterstitialCallback() {
                override fun onAdLoaded(loadedAd: AdNetworkBase) {
                    super.onAdLoaded(loadedAd)
                    listeners.broadcastAppOpenLoaded(placementId)
                    placementListeners.dispatchAppOpenLoaded(placementId)
                }

                override fun onAdShowFailed(reason: String) {
                    listeners.broadcastError(placementId, reason)
                    placementListeners.dispatchError(placementId, reason)
                }

                override fun onAdLoadFailed(reason: String) {
                    this@AdPlacementManager.listeners.broadcastError(placementId, reason)
                    placementListeners.dispatchError(placementId, reason)
                }

                override fun onAdClosed() {
                    this@AdPlacementManager.listeners.broadcastAppOpenClosed(placementId)
                    placementListeners.dispatchAppOpenClosed(placementId)
                }

                override fun onAdClicked() {
                    this@AdPlacementManager.listeners.broadcastAppOpenClicked(placementId)
                    placementListeners.dispatchAppOpenClicked(placementId)
                }

                override fun onAdShown() {
                    this@AdPlacementManager.listeners.broadcastAppOpenShown(placementId)
                    placementListeners.dispatchAppOpenShown(placementId)
                }
            })
        )
        this.adRaces[placementId] = loader
    }
}
