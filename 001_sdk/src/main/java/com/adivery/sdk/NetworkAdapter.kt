/*
 * Base class for per-network adapters. start stores the SDK, the parameters and the GDPR flag,
 * then calls load; requestAd then keeps one stream per placement in streams. Each AdFetchStream
 * gets the server response through fetchAd, builds a NetworkLoader from the supplied factory and
 * runs its load on the main thread, recording fill or no_fill events. A loaded ShowAction is kept
 * as fetchedObject, and show passes control to the consumer and then loads again. The create*
 * methods throw unless a subclass overrides them.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import com.adivery.sdk.PlacementAdRequest.NetworkConfig
import org.json.JSONObject

abstract class NetworkAdapter(val key: String, private val className: String) {

    /**
     * Stream for one placement. Its fetch task does no work, so fetchedObject is filled only by
     * the callback's load listener set up in createLoadTask.
     */
    private class AdFetchStream<T : AdEventListener>(
        private val callback: T,
        private val adapter: NetworkAdapter,
        private val context: Context,
        private val placementId: String,
        private val placementType: String,
        private val unifiedCreator: () -> NetworkLoader<T>?,
        private val network: NetworkConfig,
        private val consumer: (Context?) -> Unit
    ) : AdPreloader<ShowAction, Context>() {
        override fun createFetchTask(): AdFuture<*> {
            return AdFuture.runAsync { }
        }

        override fun createLoadTask(): AdFuture<*> {
            // Stores the ShowAction given to the callback's load listener as fetchedObject, which
            // isAvailable tests.
            callback.addOnAdLoadListener {
                fetchedObject = it
            }
            // Parameters come from the response entry whose id matches this adapter's key. If the
            // response is null or has no such entry, network.network from the config is used
            // instead.
            return adapter.fetchAd(context, adapter.adivery, placementId, placementType)
                .thenAcceptAsync { response ->
                    val params = response
                        ?.networks
                        ?.firstOrNull { it?.id == adapter.key }
                        ?.network
                    // Calls the create* method passed in, whose default implementations throw. A
                    // null result leaves unifiedLoader null, so no load runs and no fill event is
                    // recorded.
                    val unifiedFactory = unifiedCreator()
                    val unifiedLoader = unifiedFactory?.request(
                        context,
                        params ?: network.network,
                        callback
                    )
                    // On success a fill event is queued. On failure a no_fill event is queued, the
                    // callback gets a message prefixed with the key, and a retry is scheduled;
                    // with key "net" and reason "timeout" the message is "net load failed:
                    // timeout".
                    runOnMainThread {
                        unifiedLoader?.load(object : AdLoaderHandle.AdLoadListener {
                            override fun onSuccess() {
                                network.events.enqueueEvents("fill")
                            }

                            override fun onFailure(reason: String) {
                                network.events.enqueueEvents("no_fill")
                                callback.onAdLoadFailed("${adapter.key} load failed: $reason")
                                scheduleRetry()
                            }
                        })
                    }
                }
        }

        override fun isAvailable(): Boolean {
            return fetchedObject != null
        }

        /**
         * Hands the show context to the consumer, then calls load so that a new ad is prepared for
         * the next show.
         */
        override fun show(context: Context?) {
            consumer(context)
            load()
        }

        override fun notifyError(reason: String) {
            callback.onAdShowFailed(reason)
        }
    }

    /**
     * Holds at most one entry per placement, because requestAd skips any placement that
     * findPlacement already matches.
     */
    private val streams = arrayListOf<PlacementEntry<ShowAction>>()
    lateinit var adivery: AdiverySdk
    lateinit var params: JSONObject
        private set
    lateinit var application: Application
        private set
    var gdpr = false
        private set

    // The adapter is usable only when the network's SDK class is on the classpath.
    open val isAvailable: Boolean get() = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    abstract fun setLoggingEnabled(enabled: Boolean)

    abstract fun load()

    /**
     * Must run before requestAd, because the stream's load task reads the lateinit adivery
     * property.
     */
    fun start(adivery: AdiverySdk, params: JSONObject, gdpr: Boolean) {
        this.adivery = adivery
        this.params = params
        this.application = adivery.application
        this.gdpr = gdpr
        load()
    }

    abstract fun getNetworkPlacement(placementId: String, config: NetworkConfig): String

    abstract fun fetchAd(
        context: Context,
        sdk: AdiverySdk,
        placementId: String,
        placementType: String
    ): AdFuture<PlacementAdRequest.AdResponse?>

    /**
     * Each create* default throws ArgumentValidationException naming the key, so a subclass
     * overrides only the formats its network supports.
     */
    open fun createBanner(bannerSize: BannerSize): BannerCreator? {
        throw ArgumentValidationException("$key adapter does not support banner")
    }

    open fun createStaticInterstitial(): AdLoadHandler? {
        throw ArgumentValidationException("$key adapter does not support static interstitial")
    }

    open fun createRewardedInterstitial(): RewardedCreator? {
        throw ArgumentValidationException("$key adapter does not support rewarded interstitial")
    }

    open fun createOpenApp(): AppOpenCreator {
        throw ArgumentValidationException("$key adapter does not support openApp")
    }

    open fun createNative(): NativeAdLoadHandler? {
        throw ArgumentValidationException("$key adapter does not support native")
    }

    /**
     * Does nothing when no entry has this Adivery placement id; otherwise the stream is
     * deactivated before its entry is removed.
     */
    fun closePlacement(placementId: String) {
        val placementEntry = streams.firstOrNull {
            it.placementId == placementId
        } ?: return
        placementEntry.stream.deactivate()
        streams.remove(placementEntry)
    }

    // Matches the network's placement id first, then the Adivery placement id.
    fun findPlacement(placementId: String): PlacementEntry<ShowAction>? {
        val directMatch = streams.firstOrNull {
            it.networkPlacement == placementId
        }
        if (directMatch != null) {
            return directMatch
        }
        return streams.firstOrNull {
            it.placementId == placementId
        }
    }

    fun <T : AdEventListener> requestAd(
        context: Context,
        placementId: String,
        placementType: String,
        network: NetworkConfig,
        callback: T,
        unifiedCreator: () -> NetworkLoader<T>?,
        consumer: (Context?) -> Unit
    ) {
        // A placement already matched, by network id or by Adivery id, is not requested again, and
        // its existing stream is left untouched.
        if (findPlacement(placementId) != null) {
            return
        }
        val stream = AdFetchStream(
            callback,
            this,
            context,
            placementId,
            placementType,
            unifiedCreator,
            network,
            consumer
        )
        // The entry is added before fetch starts, so later requestAd and findPlacement calls can
        // already see it.
        streams += PlacementEntry(placementId, getNetworkPlacement(placementId, network), network, stream)
        stream.fetch()
    }

    companion object
}
