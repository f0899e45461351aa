/*
 * Connects one ad network to the SDK and keeps one load controller for each placement id it
 * serves. initialize stores the SDK context, params and consent flag and then calls the subclass's
 * start, so it must run before createStream, which reads adivery. createStream registers an
 * AdFetchTask for a placement and starts its preload. Each fetch goes through shouldFetch and then
 * the subclass's fetchAd, and then builds and starts a network loader on the main thread. The
 * shared callback's load listener stores the loaded ad, and isReady reports whether that ad is
 * still available.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import java.util.function.Consumer
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import com.adivery.sdk.AdFuture as AdTask
import com.adivery.sdk.NetworkAdLoader as LoaderFactory
import com.adivery.sdk.AdNetworkBase as Ad
import com.adivery.sdk.AdiveryException as AdapterException
import com.adivery.sdk.SdkCore as AdiveryContext

/**
 * key names this adapter in log and error messages and must equal getName() of a loaded ad for
 * that ad to be stored; className is the class isAdapterAvailable looks for.
 */
abstract class BaseAdapter(val key: String, private val className: String) {
    /**
     * Reading this or the other lateinit fields before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var application: Application
        private set
    lateinit var adivery: AdiveryContext
    lateinit var params: JSONObject
        private set
    var gdpr: Boolean = false
        private set

    /**
     * Holds at most one entry per id, because createStream returns early when findPlacement
     * already matches.
     */
    private val placements = ArrayList<Placement<Ad>>()

    companion object

    /**
     * Pairs the caller's placement id with the network-specific id from resolvePlacementId, so
     * lookups can match either one.
     */
    class Placement<T> internal constructor(
        private val placementId: String,
        private val resolvedPlacementId: String,
        val network: AdNetworks.Network,
        private val task: AdapterLoadController<T, Context>
    ) {
        fun placementId() = placementId
        fun resolvedPlacementId() = resolvedPlacementId
        internal fun task() = task
    }

    /**
     * Every field is assigned before start(), so subclasses can read them inside start.
     */
    fun initialize(adivery: AdiveryContext, params: JSONObject, gdpr: Boolean) {
        this.adivery = adivery
        this.params = params
        this.application = adivery.application
        this.gdpr = gdpr
        start()
    }

    abstract fun start()

    abstract fun setGdprConsent(consent: Boolean)

    abstract fun fetchAd(
        context: Context,
        adivery: AdiveryContext,
        placementId: String,
        placementType: String,
        cachedResponse: AdNetworks.AdResponse?,
        count: Int
    ): AdTask<AdNetworks.AdResponse>


    /**
     * Matches only the raw id, not the resolved one, and does nothing when no entry matches; the
     * controller is reset before the entry is dropped.
     */
    fun removePlacement(placementId: String) {
        val existingPlacement = placements.find { it.placementId() == placementId }
        if (existingPlacement != null) {
            existingPlacement.task().reset()
            placements.remove(existingPlacement)

        }
    }

    /**
     * The resolved id is checked first: if placement A resolves to "x" and placement B was
     * registered as "x", A is returned.
     */
    fun findPlacement(placementId: String): Placement<Ad>? {
        return placements.find { it.resolvedPlacementId() == placementId }
            ?: placements.find { it.placementId() == placementId }
    }


    fun <T : AdiveryCallback, S> createStream(
        context: Context,
        placementId: String,
        placementType: String,
        network: AdNetworks.Network,
        response: AdNetworks.AdResponse,
        callback: T,
        unifiedCreator: () -> LoaderFactory<T>?,
        consumer: (Context?, (() -> Unit)?) -> Boolean,
        count: Int = 1,
        retryOnError: Boolean = true
    ) {
        // The response is kept in a mutable holder that the task shares, so the first fetch can
        // reuse it and loadWithCreator can clear it for later fetches.
        val cachedResponse = Ref.ObjectRef<AdNetworks.AdResponse?>()
        cachedResponse.element = response
        // A second call for a registered id is ignored, including its callback and response.
        if (findPlacement(placementId) != null) {
            return
        }
        val task = AdFetchTask(
            retryOnError,
            this,
            placementId,
            callback,
            context,
            placementType,
            cachedResponse,
            count,
            unifiedCreator,
            network,
            consumer
        )
        placements.add(
            Placement(
                placementId,
                resolvePlacementId(placementId, network),
                network,
                task
            )
        )
        // Here preloadTask only runs an empty async block before the controller continues.
        task.runPreloadTask()
    }


    /**
     * Default allows every fetch; when an override returns false, fetchTask schedules a retry and
     * returns a new empty AdTask instead of calling fetchAd.
     */
    open fun shouldFetch(placementId: String) = true


    private class AdFetchTask<T : AdiveryCallback>(
        retry: Boolean,
        private val adapter: BaseAdapter,
        private val placementId: String,
        private val callback: T,
        private val context: Context,
        private val placementType: String,
        private val cachedResponse: Ref.ObjectRef<AdNetworks.AdResponse?>,
        private val count: Int,
        private val unifiedCreator: () -> LoaderFactory<T>?,
        private val networkInfo: AdNetworks.Network,
        private val consumeFn: ((Context?, (() -> Unit)?) -> Boolean)
    ) : AdapterLoadController<Ad, Context>(retry) {

        override fun preloadTask(): AdTask<*>? {
            return AdTask.runAsync { }
        }

        override fun fetchTask(): AdTask<*> {
            if (!adapter.shouldFetch(placementId)) {
                AdiveryLogger.logDebug("backoff policy blocked ad.")
                scheduleRetry()
                return AdTask<AdNetworks.AdResponse>()
            }

            fun loadWithCreator(cachedResponse: Ref.ObjectRef<AdNetworks.AdResponse?>,
                                unifiedCreator: () -> LoaderFactory<T>?,
                                context: Context,
                                networkInfo: AdNetworks.Network,
                                callback: T,
                                adapter: BaseAdapter,
                                task: AdFetchTask<T>,
                                placementId: String,
                                adResponse: AdNetworks.AdResponse?) {
                // Cleared on first use, so a retry passes null to fetchAd rather than reusing the
                // same response.
                cachedResponse.element = null
                // Picks params of the response entry whose networkId matches this network; it is
                // null when the response is null or has no match, and then networkInfo.params is
                // used.
                val adUnit = adResponse?.networks?.find { it?.networkId == networkInfo.networkId }
                    ?.params

                val unifiedLoaderCreator = unifiedCreator.invoke()
                // the network's own params are the fallback when the response has none for it
                val unified = unifiedLoaderCreator?.createLoadTask(
                    context,
                    adUnit ?: networkInfo.params,
                    callback,
                    adResponse?.logId
                )
                // The loader starts on the main thread; if the creator or its load task is null,
                // nothing starts and the callback gets no failure call.
                runOnMainThread(Runnable {
                    if (unified != null) {
                        unified.start(object : AdLoadTask.Callbacks {
                            override fun onSuccess() {
                                networkInfo.events.enqueueEvents("fill")
                            }

                            // A failure reports "no_fill", tells the callback, schedules a retry
                            // through the controller and then calls the onPlacementError hook, in
                            // that order.
                            override fun onFailure(reason: String) {
                                networkInfo.events.enqueueEvents("no_fill")
                                callback.onAdLoadFailed("${adapter.key} load failed: $reason")
                                task.scheduleRetry()
                                adapter.onPlacementError(placementId)
                            }
                        })
                    }
                })
            }
            AdiveryLogger.logInfo("${adapter.key} fetching new ad")
            // The listener is registered before fetchAd runs, so an ad that loads during this
            // fetch reaches storeFetchedObject.
            callback.addOnAdLoadListener(adLoadedListener)
            return adapter.fetchAd(
                context,
                adapter.adivery,
                placementId,
                placementType,
                cachedResponse.element,
                count
            )
                .thenAccept(Consumer {
                    loadWithCreator(
                        cachedResponse,
                        unifiedCreator,
                        context,
                        networkInfo,
                        callback,
                        adapter,
                        this@AdFetchTask,
                        placementId,
                        it
                    )
                })
        }

        override fun consume(context: Context?, showFailed: (() -> Unit)?) {
            consumeFn(context, showFailed)
        }

        override fun reportError(reason: String) {
            callback.onAdShowFailed(reason)

        }

        /**
         * Returns false while nothing has been fetched, and also when the stored ad reports it is
         * not available.
         */
        override fun isReady(): Boolean {
            AdiveryLogger.logDebug("isConsumable: $fetchedObject")
            return fetchedObject?.isAvailable() ?: false
        }

        /**
         * Ads whose getName() differs from this adapter's key are only logged and not stored.
         */
        val adLoadedListener: ((Ad) -> Unit) = {
            AdiveryLogger.logDebug("OnAdLoaded: ${it.getName()}")
            if (adapter.key == it.getName()) {
                storeFetchedObject(it)
            }

        }

    }

    /**
     * Hook with an empty default, called after each failed network load.
     */
    open fun onPlacementError(placementId: String) {

    }

    /**
     * The result is stored as the placement's resolved id, which findPlacement checks before the
     * raw id.
     */
    abstract fun resolvePlacementId(
        placementId: String,
        networkInfo: AdNetworks.Network
    ): String


    // adapters should support only intended loaders
    open fun createBanner(bannerSize: BannerSize): BannerProviderBase? {
        // Each factory below throws AdiveryException by default, so an adapter supports only the
        // formats it overrides.
        throw AdapterException("$key adapter does not support banner")
    }

    open fun createInterstitial(): InterstitialLoaderBase? {
        throw AdapterException("$key adapter does not support static interstitial")
    }

    open fun createRewardedInterstitial(): RewardedLoaderBase? {
        throw AdapterException("$key adapter does not support rewarded interstitial")
    }

    open fun createAppOpen(): AppOpenLoaderBase {
        throw AdapterException("$key adapter does not support openApp")
    }

    open fun createNative(): NativeAdLoaderBase? {
        throw AdapterException("$key adapter does not support native")
    }

    open fun isPlacementEnabled(placementId: String): Boolean {
        return true
    }

    /**
     * True only if Class.forName can load className, that is, the network's class is on the
     * classpath.
     */
    open fun isAdapterAvailable(): Boolean =
        try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    /**
     * Resets every controller but keeps all entries, so a later createStream for the same id still
     * returns early.
     */
    fun resetAll() {
        for (placement in placements) {
            placement.task().reset()
        }
    }

}
