/*
 * Base class for one ad-network adapter: it checks whether the network's class can be loaded,
 * keeps the SDK instance and network settings passed to initialize, and tracks one loader per
 * placement. createStream registers a PlacementLoader for a placement and starts it through
 * fetchWithRetry. The loader's consumeData checks canFetch, calls the subclass's fetchAdStream,
 * picks the settings for this network and sets priority. It then builds and starts the network
 * request on the main thread, and FillListener queues fill or no_fill events. initialize must run
 * before params, application or adivery are read; format factories throw unless a subclass
 * overrides them.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import org.json.JSONObject
import com.adivery.sdk.InterstitialLoaderBase as InterstitialLoader
import com.adivery.sdk.AppOpenLoaderBase as FullscreenLoader
import com.adivery.sdk.AdFuture as AsyncStream
import com.adivery.sdk.AdNetworkBase as LoadedAd
import com.adivery.sdk.AdiveryException as AdapterUnsupportedException
import com.adivery.sdk.RewardedLoaderBase as RewardedLoader

abstract class AdAdapter(val key: String, val className: String) {
    /**
     * Like params and application, reading this before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adivery: AdiveryInstance
    lateinit var params: JSONObject
        private set
    lateinit var application: Application
        private set
    private var gdpr = false
    /**
     * Stays null until a fetch completes, then holds the fallbackTime chosen in consumeData.
     */
    var priority: Int? = null
    val placements = mutableListOf<PlacementEntry<LoadedAd>>()
    fun isGdpr() = gdpr

    open fun isAvailable(): Boolean {
        return try {
            // Only ClassNotFoundException is caught, so other loading errors still propagate to
            // the caller.
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    abstract fun onInitialized()
    /**
     * Fields are set before onInitialized so the subclass hook can read them.
     */
    fun initialize(adivery: AdiveryInstance, params: JSONObject, gdpr: Boolean) {
        this.adivery = adivery
        this.params = params
        this.application = adivery.application
        this.gdpr = gdpr
        onInitialized()
    }

    abstract fun onTestModeChanged(testMode: Boolean)

    open fun canFetch(placementId: String): Boolean {
        return true
    }

    open fun canShow(placementId: String): Boolean {
        return true
    }

    fun removePlacement(placementId: String) {
        // Matches only placementId, unlike findPlacement; an unknown id is a no-op.
        val entry = placements.find { it.placementId == placementId } ?: return
        // Deactivated before removal so the loader stops retrying once it is no longer listed.
        entry.loader.deactivate()
        placements.remove(entry)
    }

    // Matches the network placement id first, then the placement id
    fun findPlacement(placementId: String): PlacementEntry<LoadedAd>? {
        // If entry A has networkPlacementId "x" and entry B has placementId "x", A is returned.
        return placements.find { it.networkPlacementId == placementId } ?: placements.find { it.placementId == placementId }
    }

    fun isPlacementReady(placementId: String): Boolean? {
        // Null means no entry for this id, which is distinct from false (entry exists, nothing
        // loaded).
        val loader = findPlacement(placementId)?.loader ?: return null
        return loader.hasData()
    }

    abstract fun fetchAdStream(context: Context, adivery: AdiveryInstance, placementId: String, placementType: String, cachedResponse: AdRequest.AdRequestResponse?, count: Int): AsyncStream<out AdRequest.AdRequestResponse?>

    open fun reportNotFilled(placementId: String, placementType: String) {
        Analytics.track("Request Ad Not Filled", mutableMapOf<String, Any>("Placement Type" to placementType))
    }

    open fun checkAvailabilityAsync(): AsyncStream<Boolean> {
        return AsyncStream<Boolean>().completeAsync { true }
    }

    abstract fun getNetworkPlacementId(placementId: String, network: AdRequest.NetworkInfo): String

    inner class PlacementLoader<T : AdiveryCallback>(retryOnError: Boolean, private var placementId: String, private var callback: T, private var context: Context, private var placementType: String, private var responseCache: AdRequest.AdRequestResponse?, private var count: Int, private var network: AdRequest.NetworkInfo, private var unifiedCreator: () -> AdRequestBase<T>?, private var consumer: (Context?, (() -> Unit)?) -> Boolean) : RetryingAdLoader<LoadedAd, Context>(retryOnError) {

        private val onAdLoadedListener = { ad: LoadedAd ->
            AdiveryLogger.logDebug("OnAdLoaded: " + ad.getName())
            if (key == ad.getName()) {
                storeResult(ad)
            }
        }

        inner class FillListener : AdLoadTask.Callbacks {
            override fun onSuccess() {
                network.events.enqueueEvents("fill")
            }

            override fun onFailure(reason: String) {
                // On failure the event is queued, the callback told, the loader stopped and the
                // no-fill tracked, in that order.
                network.events.enqueueEvents("no_fill")
                callback.onAdLoadFailed("$key load failed: $reason")
                deactivate()
                reportNotFilled(placementId, placementType)
            }
        }

        override fun fetchData(): AsyncStream<*> {
            // Completes at once; the real network work happens in consumeData.
            return AsyncStream.supplyAsync { }
        }

        override fun consumeSync() {}

        override fun consumeData(): AsyncStream<*> {
            if (!canFetch(placementId)) {
                AdiveryLogger.logDebug("backoff policy blocked ad.")
                // Returns a new stream without starting any fetch.
                deactivate()
                return AsyncStream<AdRequest.AdRequestResponse?>()
            } else {
                AdiveryLogger.logInfo("$key fetching new ad")
            }

            callback.addOnAdLoadListener(onAdLoadedListener)
            return fetchAdStream(context, adivery, placementId, placementType, responseCache, count)
                    .then { response ->
                        responseCache = null
                        val match = response?.networks?.find { it?.networkId == network.networkId }
                        // If the response lists this networkId with fallbackTime 3000, priority
                        // becomes 3000; otherwise the configured network's value is used.
                        priority = if (match != null) match.fallbackTime else network.fallbackTime
                        // Falls back to the configured network data when the response has no
                        // matching entry or is null.
                        val adLoader = unifiedCreator()?.request(context, match?.data
                                ?: network.data, callback, response?.cachedAt)
                        runOnMainThread { adLoader?.start(FillListener()) }
                    }
        }

        override fun hasData(): Boolean {
            AdiveryLogger.logDebug("isConsumable: $fetchedObject")
            // False when nothing has been stored yet.
            return fetchedObject?.isAvailable() == true
        }

        override fun showAd(context: Context?, showFailed: (() -> Unit)?) {
            consumer(context, showFailed)
        }

        override fun onError(reason: String) {
            Analytics.track("Request Ad Failed", mutableMapOf<String, Any>("Request Failed Reason" to reason))
            callback.onAdLoadFailed(reason)
        }
    }

    open fun createBanner(bannerSize: BannerSize, onAdLoadedOrFailed: () -> Unit): BannerAdapter? {
        throw AdapterUnsupportedException("$key adapter does not support banner")
    }

    open fun createStaticInterstitial(): InterstitialLoader? {
        throw AdapterUnsupportedException("$key adapter does not support static interstitial")
    }

    open fun createRewardedInterstitial(): RewardedLoader? {
        throw AdapterUnsupportedException("$key adapter does not support rewarded interstitial")
    }

    open fun createOpenApp(): FullscreenLoader {
        throw AdapterUnsupportedException("$key adapter does not support openApp")
    }

    open fun createNativeAd(onAdLoadedOrFailed: () -> Unit): NativeAdFetcher? {
        throw AdapterUnsupportedException("$key adapter does not support native")
    }

    fun <T : AdiveryCallback, S> createStream(context: Context, placementId: String, placementType: String, network: AdRequest.NetworkInfo, response: AdRequest.AdRequestResponse, callback: T, unifiedCreator: () -> AdRequestBase<T>?, consumer: (Context?, (() -> Unit)?) -> Boolean, count: Int = 1, retryOnError: Boolean = true) {
        // Also returns when placementId equals an existing entry's networkPlacementId, so at most
        // one loader is created per id.
        if (findPlacement(placementId) != null) return

        val loader = PlacementLoader(retryOnError, placementId, callback, context, placementType, response, count, network, unifiedCreator, consumer)
        // The entry is added before fetching so findPlacement and isPlacementReady see it while
        // the fetch runs.
        placements.add(PlacementEntry(placementId, getNetworkPlacementId(placementId, network), network, loader))
        loader.fetchWithRetry()
    }

    fun destroyAll() {
        // Entries stay in the list, so createStream still skips these ids afterwards.
        placements.forEach {
            it.loader.deactivate()
        }
    }

    class PlacementEntry<T>(val placementId: String, val networkPlacementId: String, val network: AdRequest.NetworkInfo, val loader: RetryingAdLoader<T, Context>) {
        val networkInfo get() = network
        val adLoader get() = loader
    }

    companion object
}
