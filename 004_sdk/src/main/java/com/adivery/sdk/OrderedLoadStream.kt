/*
 * Drives one ordered ad load for a placement on top of RetryingAdLoader. fetchData requests the ad
 * response and saves it in loader.config, then consumeData runs loadPlacement asynchronously,
 * which reads that config, so the fetch has to finish first. loadPlacement stores the adapters it
 * used in network order. hasData, showAd and consumeAsync all scan that stored list front to back
 * for the first adapter whose placement loader holds an ad. Request and response times are logged
 * through the tracking manager when one exists.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.adivery.sdk.AdAdapter as AdNetworkAdapter
import com.adivery.sdk.AdFuture as AsyncResult
import com.adivery.sdk.AdRequestUrls as AdUrls

class OrderedLoadStream<T : AdiveryCallback>(
    retryOnError: Boolean,
    private val loader: OrderedAdLoader<T, *>,
    private val placementId: String,
    private val placementType: String,
    private val context: Context,
    private val count: Int,
    private val callback: T
) : RetryingAdLoader<ArrayList<AdNetworkAdapter>, Context>(retryOnError) {


    override fun fetchData(): AsyncResult<*> {
        // The start time is passed to insertLog and later subtracted to give the response time in
        // milliseconds.
        val startTime = System.currentTimeMillis()
        val id = loader.adivery.trackingManager?.insertLog(
            "$startTime",
            AdUrls.getAdRequestUrl(),
            placementId,
            placementType
        )
        return RequestManager.requestAd(
            context,
            loader.adivery,
            placementId,
            placementType,
            count
        )
            .thenAccept {
                loader.adivery.trackingManager?.also { tracking ->
                    id?.also { id ->
                        val responseTime = System.currentTimeMillis()
                        tracking.updateLog(
                            id,
                            null,
                            null,
                            null,
                            "${it?.statusCode}",
                            "${responseTime - startTime}"
                        )
                    }
                }
                // The tracking log id is kept on the response as cachedAt, and the response
                // becomes the config that loadPlacement reads.
                it?.cachedAt = id
                loader.config = it
            }
            .exceptionally {
                // The future wraps the thrown error, so the cause is unwrapped to reach the status
                // code of a failed ad request.
                val realException = it.cause
                if (realException is AdRequestException) {
                    loader.adivery.trackingManager?.also { tracking ->
                        id?.also { id ->
                            val responseTime = System.currentTimeMillis()
                            tracking.updateLog(
                                id,
                                null,
                                null,
                                null,
                                "${realException.statusCode}",
                                "${responseTime - startTime}"
                            )
                        }
                    }
                }
                // Rethrown so the returned future still completes exceptionally after logging.
                throw it
            }
    }

    override fun consumeData(): AsyncResult<*> {
        return AsyncResult.supplyAsync {
            loadPlacement(loader, callback, this, context, placementId)
        }
    }

    override fun hasData(): Boolean {
        // False when nothing has been fetched or when no stored adapter's placement loader has an
        // ad.
        return fetchedObject?.let { result ->
            result.any { adapter ->
                adapter.findPlacement(placementId)?.adLoader?.hasData() ?: false
            }
        } ?: false
    }

    override fun showAd(context: Context?, showFailed: (() -> Unit)?) {
        fetchedObject?.also { result ->
            result.forEach { adapter ->
                val placement = adapter.findPlacement(placementId)
                // Only the first adapter in stored order that has an ad is shown; the return
                // leaves showAd once that show has started.
                placement?.adLoader?.takeIf { it.hasData() }?.also {
                    it.showAd(
                        context,
                        {
                            try {
                                // On show failure, falls back to the first adapter after this one
                                // in the list, with a different key, whose loader has an ad; first
                                // throws when none qualifies, and the catch turns that into
                                // onAdShowFailed.
                                fetchedObject?.filter {
                                    it.key != adapter.key && fetchedObject!!.indexOf(it) > fetchedObject!!.indexOf(
                                        adapter
                                    )
                                }?.map {
                                    it.findPlacement(placementId)?.adLoader
                                }?.first {
                                    it?.hasData() ?: false
                                }
                                    ?.showAd(context)
                            } catch (ex: Exception) {
                                callback.onAdShowFailed("No Network found to show ad")
                            }
                        })
                    return
                }
            }
        }
    }

    override fun consumeSync() {
        // Replaces the stored adapters with an empty list, so hasData reports false afterwards.
        fetchedObject = ArrayList()
    }

    override fun consumeAsync(showFailed: (() -> Unit)?) {
        AdiveryLogger.logDebug("Async Consume for adivery adrace called. $fetchedObject")
        fetchedObject?.also { result ->
            result.forEach { networkAdapter ->

                val preConsume = networkAdapter.checkAvailabilityAsync().get()

                // if admob we need to wait to be fully available
                if (networkAdapter.key == "ADMOB") {
                    if (preConsume) {
                        val waitUntil =
                            System.currentTimeMillis() + (networkAdapter.priority?.let { it * 1000 } ?: 0)

                        // Polls every 100 ms for up to priority seconds, so priority 3 allows
                        // about 3000 ms; a null priority skips waiting.
                        while (System.currentTimeMillis() < waitUntil) {
                            val ready = networkAdapter.isPlacementReady(placementId)
                            if (ready == true) {
                                break
                            }
                            Thread.sleep(100)
                        }
                    }
                }

                networkAdapter
                    .findPlacement(placementId)?.adLoader?.takeIf {
                        it.hasData()
                    }?.also {
                        // Only an adapter that reported available and holds an ad is consumed, on
                        // the main thread, and the return stops the scan at that first match.
                        if (preConsume) {
                            Handler(Looper.getMainLooper()).post {
                                consumeAdapter(networkAdapter, placementId, context, this)
                            }
                            return
                        }
                    }
            }
        }
    }

    override fun onError(reason: String) {
        callback.onAdLoadFailed(reason)
    }

    private fun loadPlacement(
        loader: OrderedAdLoader<T, *>,
        callback: T,
        stream: OrderedLoadStream<T>,
        context: Context,
        placementId: String
    ) {

        val usedAdapters = ArrayList<AdNetworkAdapter>()

        var isAdLoadedOrFailed = false
        val networks = loader.config?.networks
        // A missing or empty network list fails the load at once, and nothing is stored for the
        // stream.
        if (networks == null || networks.isEmpty()) {
            callback.onAdLoadFailed("No ad available at the moment")
            return
        }

        networks.forEach { networkUnit ->
            if (networkUnit == null) {
                return@forEach
            }

            // A network id with no registered adapter is not loaded but still reaches the AdMob
            // check below, where a null adapter gives no wait.
            val adapter = loader.adivery.getNetwork(networkUnit.networkId)

            if (adapter != null) {
                usedAdapters.add(adapter)
                loader.loadNetworkAd(
                    context,
                    placementId,
                    networkUnit,
                    adapter,
                    loader.config!!,
                    loader.callback
                ) {
                    // One flag is shared by all networks, so once any earlier load has finished, a
                    // later AdMob wait ends immediately.
                    isAdLoadedOrFailed = true
                }
            }

            // AdMob gets up to the adapter's timeout to finish before the next network is tried
            if (networkUnit.networkId == "ADMOB") {
                // Priority is read as seconds: priority 5 waits up to 5000 ms, polling every 100
                // ms.
                val waitUntil =
                    System.currentTimeMillis() + (adapter?.priority?.let { it * 1000 } ?: 0)
                while (System.currentTimeMillis() < waitUntil && !isAdLoadedOrFailed) {
                    Thread.sleep(100)
                }
            }
        }

        // The stored order matches the response's network order, which later show and consume
        // calls follow.
        stream.storeResult(usedAdapters)
    }


    private fun consumeAdapter(
        networkAdapter: AdNetworkAdapter,
        placementId: String,
        context: Context,
        stream: OrderedLoadStream<T>
    ) {
        networkAdapter.findPlacement(placementId)?.adLoader?.showAd(context) {}
        // Calls consumeNow right after starting the show, without waiting on its result.
        stream.consumeNow()
    }

}
