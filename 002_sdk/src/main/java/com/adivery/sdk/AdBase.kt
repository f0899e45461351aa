/*
 * Defines the base for one ad network adapter, which keeps a list of placements, each driven by
 * its own fetch controller. After initialize stores the core, params and consent flag,
 * createStream registers a placement and starts a FetchAdRequest. The request checks canFetch,
 * calls the subclass's fetchAd, and builds a loader from the params of the matching network in the
 * response. It then starts that loader on the main thread, records a fill or no_fill and schedules
 * a retry on failure. A loaded ad is kept only when its getName() equals this adapter's key, and
 * removePlacement or destroyAll deactivate the placement streams.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * className is only used by isSdkAvailable, as the class whose presence shows the network SDK is
 * on the classpath.
 */
abstract class AdBase(val key: String, private val className: String) {
    lateinit var adivery: SdkCore
    lateinit var params: JSONObject
        private set
    var fallbackTime: Int? = null
    lateinit var application: Application
        private set
    var gdpr: Boolean = false
        private set

    /**
     * Holds one entry per placementId, since createStream returns early when findPlacement already
     * matches the id.
     */
    private val placements: MutableList<AdapterPlacement<AdNetworkBase>> = mutableListOf()

    /**
     * Returns true when Class.forName can load className, and false on ClassNotFoundException.
     */
    open fun isSdkAvailable(): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Must run before anything reads the lateinit fields; onAttached is called last so the
     * subclass sees adivery, params and application already set.
     */
    fun initialize(adivery: SdkCore, params: JSONObject, gdpr: Boolean) {
        this.adivery = adivery
        this.params = params
        this.application = adivery.application
        this.gdpr = gdpr
        onAttached()
    }

    /**
     * Does nothing for an unknown id; the stream is deactivated before the entry is dropped from
     * the list.
     */
    fun removePlacement(placementId: String) {
        val slot = placements.firstOrNull { it.placementId == placementId } ?: return
        slot.stream.deactivate()
        placements.remove(slot)
    }

    /**
     * Matches the network-resolved id first and then the placement's own id, so either form of id
     * finds the entry.
     */
    fun findPlacement(placementId: String): AdapterPlacement<AdNetworkBase>? {
        val slot = placements.firstOrNull { it.networkPlacement == placementId }

        return slot ?: placements.firstOrNull { it.placementId == placementId }
    }

    /**
     * Returns null when no placement matches; otherwise it returns whether the stream has an
     * available fetched ad.
     */
    fun isPlacementReady(placementId: String): Boolean? {
        return findPlacement(placementId)?.stream?.isLoadable()
    }

    abstract fun onAttached()

    /**
     * These factory defaults throw AdiveryException naming the key, so callers learn that this
     * adapter lacks the format.
     */
    open fun createBanner(bannerSize: BannerSize, onAdLoadedOrFailed: () -> Unit): BannerProviderBase? {
        throw AdiveryException(key + " adapter does not support banner")
    }

    open fun createStaticInterstitial(): InterstitialLoaderBase? {
        throw AdiveryException(key + " adapter does not support static interstitial")
    }

    open fun createRewardedInterstitial(): RewardedLoaderBase? {
        throw AdiveryException(key + " adapter does not support rewarded interstitial")
    }

    open fun createOpenApp(): AppOpenLoaderBase {
        throw AdiveryException(key + " adapter does not support openApp")
    }

    open fun createNative(onAdLoadedOrFailed: () -> Unit): NativeAdLoaderBase? {
        throw AdiveryException(key + " adapter does not support native")
    }

    open fun canShow(placementId: String): Boolean {
        return true
    }

    abstract fun resolveNetworkId(placementId: String, network: AdNetworks.Network): String

    open fun onFetchFailed(placementId: String) {}

    open fun canFetch(placementId: String): Boolean {
        return true
    }

    abstract fun fetchAd(
        context: Context,
        adivery: SdkCore, placementId: String,
        type: String,
        response: AdNetworks.AdResponse?,
        count: Int
    ): AdFuture<AdNetworks.AdResponse?>

    fun <T : AdiveryCallback> createStream(
        context: Context,
        placementId: String,
        placementType: String,
        network: AdNetworks.Network,
        response: AdNetworks.AdResponse,
        callback: T, unifiedCreator: () -> NetworkAdLoader<T>?,
        count: Int = 1,
        retryOnError: Boolean = true,
        consumer: (Context?, (() -> Unit)?) -> Boolean
    ) {
        // Wrapping the response lets the first fetch reuse it; the fetch callback later sets it to
        // null, so retries pass null to fetchAd.
        val earlyResponse: Ref.ObjectRef<AdNetworks.AdResponse?> = Ref.ObjectRef()
        earlyResponse.element = response
        if (findPlacement(placementId) != null) {
            // this placement already has a stream
            return
        }
        val fetchAdRequest = FetchAdRequest(
            retryOnError,
            this,
            placementId,
            callback,
            context,
            placementType,
            earlyResponse,
            count,
            network,
            unifiedCreator,
            consumer
        )
        // The entry is added before fetch() runs, so a second createStream for the same id during
        // the fetch also returns early.
        placements.add(
            AdapterPlacement(
                placementId,
                resolveNetworkId(placementId, network),
                network,
                fetchAdRequest
            )
        )
        fetchAdRequest.fetch()
    }

    abstract fun setLoggingEnabled(loggingEnabled: Boolean)

    /**
     * By default this reports the adapter as prepared by completing the future with true.
     */
    open fun prepare(): AdFuture<Boolean> {
        return AdFuture<Boolean>().completeAsync { true }
    }

    /** Resets the stream of every placement. */
    fun destroyAll() {
        // Streams are deactivated but the entries stay in the list, so a later createStream with
        // the same id still returns early.
        placements.forEach {
            it.stream.deactivate()
        }
    }

    companion object

    private class FetchAdRequest<T : AdiveryCallback>(
        retry: Boolean,
        private val adBase: AdBase,
        private val placementId: String,
        private val callback: T,
        private val context: Context,
        private val type: String,
        private val earlyResponse: Ref.ObjectRef<AdNetworks.AdResponse?>,
        private val count: Int,
        private val network: AdNetworks.Network,
        private val unifiedObjectCreator: () -> NetworkAdLoader<T>?,
        private val consumer: (Context?, (() -> Unit)?) -> Boolean
    ) : AdLoadController<AdNetworkBase, Context>(retry) {


        override fun createPreloadTask(): AdFuture<*>? {
            return AdFuture.runAsync { }
        }

        override fun createFetchTask(): AdFuture<*> {
            // When backoff blocks the fetch, a retry is scheduled and a fresh AdFuture is returned
            // without calling fetchAd.
            return if (!adBase.canFetch(placementId)) {
                AdiveryLogger.logInfo("backoff policy blocked ad.")
                scheduleRetry()
                AdFuture<Unit>()
            } else {
                AdiveryLogger.logDebug("${adBase.key} fetching new ad")
                // The listener is registered before fetchAd so the loaded ad can be assigned to
                // this request.
                callback.addOnAdLoadListener(onLoadedListener)
                adBase.fetchAd(
                    context,
                    adBase.adivery,
                    placementId,
                    type,
                    earlyResponse.element,
                    count
                )
                    .thenAcceptAsync { response ->
                        earlyResponse.element = null
                        // Fallback time and params come from the network with the same id in the
                        // response. When it is absent, or its params are null, the configured
                        // network's values are used.
                        val adNetwork = response?.networks?.find{ network.networkId == it?.networkId}
                        var networkParams = adNetwork?.params
                        // If the response contains the same networkId, its fallbackTime is used
                        // even when null; for example, an entry whose fallbackTime is null
                        // overrides a configured 30 with null.
                        adBase.fallbackTime =
                            if (adNetwork != null) adNetwork.fallbackTime else network.fallbackTime
                        // If the creator returns null, loader stays null and notifyLoaderResult
                        // starts nothing, so no fill event, retry or failure callback follows.
                        val loader = unifiedObjectCreator()?.run {
                            if (networkParams == null)
                                // Params from the response win; the configured network's params
                                // are used only when the response's params are null or the network
                                // is absent.
                                networkParams = network.params
                            createLoadTask(context, networkParams, callback, response?.logId)
                        }
                        // The loader is started on the main thread.
                        runOnMainThread {
                            notifyLoaderResult(loader, network, callback, adBase, this, placementId)
                        }
                    }
            }
        }


        companion object {

            fun notifyLoaderResult(
                loader: AdLoadTask?,
                network: AdNetworks.Network,
                callback: AdiveryCallback,
                adBase: AdBase,
                fetchAdRequest: FetchAdRequest<*>,
                placementId: String
            ) {
                loader?.start(object : AdLoadTask.Callbacks {
                    override fun onSuccess() {
                        // Success only records the event; the loaded object reaches this request
                        // through onLoadedListener.
                        network.events.enqueueEvents("fill")
                    }

                    // Failure records no_fill, tells the callback, schedules a retry and then lets
                    // the adapter react through onFetchFailed.
                    override fun onFailure(reason: String) {
                        network.events.enqueueEvents("no_fill")
                        callback.onAdLoadFailed("${adBase.key} load failed: $reason")
                        fetchAdRequest.scheduleRetry()
                        adBase.onFetchFailed(placementId)
                    }
                })
            }
        }

        override fun onConsumed() {

        }

        /**
         * Returns false when nothing has been fetched yet or the fetched ad reports that it is not
         * available.
         */
        override fun isLoadable(): Boolean {
            AdiveryLogger.logInfo("isConsumable: ${fetchedObject}")
            return fetchedObject?.isAvailable() ?: false
        }

        private val onLoadedListener: (AdNetworkBase) -> Unit = {
            run {
                AdiveryLogger.logInfo("OnAdLoaded: ${it.getName()}")
                // Load events from other adapters sharing the callback are ignored by this key
                // comparison.
                if (adBase.key == it.getName()) {
                    assignFetchedObject(it)
                }
            }
        }

        /**
         * Showing is delegated entirely to the consumer given to createStream, and its Boolean
         * result is discarded.
         */
        override fun consume(context: Context?, showFailed: (() -> Unit)?) {
            consumer(context, showFailed)

        }

        /**
         * Errors go straight to the placement's callback as load failures.
         */
        override fun reportError(reason: String) {
            callback.onAdLoadFailed(reason)
        }
    }
}
