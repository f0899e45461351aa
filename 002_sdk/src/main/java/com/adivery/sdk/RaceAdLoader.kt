/*
 * Runs a race-style ad load for one placement. The preload step requests the placement's network
 * list and stores it in the loader's lastResponse. The fetch step asks each known network adapter
 * to load and keeps those adapters as fetchedObject, in response order. The consume steps show
 * from the first adapter whose placement stream is loadable, so earlier networks in the response
 * win and later ones act as fallbacks. Request status and timing go to the tracking log when one
 * is available.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.ArrayList

class RaceAdLoader(
    retryOnError: Boolean,
    private val loader: RaceAdLoaderBase<AdiveryCallback, Any>,
    private val placementId: String,
    private val placementType: String,
    private val context: Context,
    private val count: Int,
    private val callback: AdiveryCallback
) : AdLoadController<ArrayList<AdBase>, Context>(retryOnError) {

    /**
     * createFetchTask reads the lastResponse that is set when this future completes.
     */
    override fun createPreloadTask(): AdFuture<*> {
        val startTime = System.currentTimeMillis()

        // logId is null when there is no tracking manager, and the log updates below are then
        // skipped.
        val logId = loader.adivery.trackingManager?.insertLog(
            startTime.toString(),
            AdRequestUrls.getAdRequestUrl(),
            placementId,
            placementType
        )

        return AdRequestManager.loadPlacementAsync(
            context,
            loader.adivery,
            placementId,
            placementType,
            count
        ).thenAccept {
            if (logId != null) {
                // The duration is the request time in milliseconds; a null response yields the
                // string "null" as the status.
                loader.adivery.trackingManager?.updateLog(
                    logId,
                    null,
                    null,
                    null,
                    it?.statusCode.toString(),
                    (System.currentTimeMillis() - startTime).toString(),
                    null,
                    null
                )
            }

            // The response carries its logId into lastResponse, which is then passed to
            // loadFromNetwork.
            it?.logId = logId
            loader.lastResponse = it
        }.exceptionally {
            (it.cause as? AdRequestException)?.let { ex ->
                if (logId != null) {
                    loader.adivery.trackingManager?.updateLog(
                        logId,
                        null,
                        null,
                        null,
                        ex.statusCode.toString(),
                        (System.currentTimeMillis() - startTime).toString(),
                        null,
                        null
                    )
                }
            }
            // Rethrowing keeps the future failed; only failures caused by AdRequestException get a
            // log update with their status code.
            throw it
        }
    }

    override fun createFetchTask(): AdFuture<*> {
        return AdFuture.supplyAsync {
            val adapters = arrayListOf<AdBase>()
            val networks = loader.lastResponse?.networks
            // A missing or empty network list reports a load failure and leaves fetchedObject
            // unchanged.
            if (networks.isNullOrEmpty()) {
                callback.onAdLoadFailed("No ad available at the moment")
                null
            } else {
                networks.forEach {
                    // Networks with no matching adapter are skipped, so the adapter list can be
                    // shorter than the network list.
                    loader.adivery.findAdapter(it.networkId)?.let { adapter ->
                        adapters.add(adapter)
                        loader.loadFromNetwork(
                            context,
                            placementId,
                            it,
                            adapter,
                            loader.lastResponse!!,
                            loader.callback
                        )
                    }
                }
                // Adapter order follows the response, and that is the priority order consume and
                // asyncConsume use.
                fetchedObject = adapters
                null
            }
        }

    }

    override fun isLoadable(): Boolean {
        // This is true if any adapter's stream for this placement is loadable; with no fetched
        // list it is false.
        val adapters = fetchedObject ?: return false

        adapters.forEach { adapter ->
            if (adapter.findPlacement(placementId)?.stream?.isLoadable() == true) return true
        }

        return false
    }

    override fun consume(context: Context?, showFailed: (() -> Unit)?) {
        val adapters = fetchedObject ?: return

        // show the first loadable adapter; if that fails, fall back to the next loadable one after it
        val loadableIndex = adapters.indexOfFirst {
            val associatedPlacement = it.findPlacement(placementId)
            associatedPlacement?.stream?.isLoadable() == true
        }

        loadableIndex.takeIf { it != -1 }?.also { networkAdapterIndex ->
            adapters[networkAdapterIndex].apply {
                val networkAdapter = this

                networkAdapter.findPlacement(placementId)?.stream?.consume(context) {
                    // get next adapter
                    try {
                        fetchedObject?.apply {
                            // Candidates are the adapters after the failed one that have a
                            // different key. With [A, B, C] and A failing, B is consumed if
                            // loadable, otherwise C. If none is loadable, first throws and the
                            // catch reports a show failure.
                            filter { it.key != networkAdapter.key && fetchedObject!!.indexOf(it) > fetchedObject!!.indexOf(networkAdapter) }
                                .map { it.findPlacement(placementId)?.stream }
                                .first { it != null && it.isLoadable() }?.apply {
                                    consume(context)
                                }
                        }
                    } catch (e: Exception) {
                        callback.onAdShowFailed("No Network found to show ad")
                    }
                }
            }
        }
    }

    override fun onConsumed() {
        // An empty list makes isLoadable false until a new fetch fills it.
        assignFetchedObject(ArrayList<AdBase>())
    }


    /**
     * This runs on the calling thread and blocks on each adapter's prepare(), trying adapters in
     * list order.
     */
    override fun asyncConsume(showFailed: (() -> Unit)?) {
        AdiveryLogger.logDebug("Async Consume for adivery adrace called. $fetchedObject")
        fetchedObject?.apply {
            forEachIndexed { index, networkAdapter ->
                val adapterReady = networkAdapter.prepare().get()
                // Only the adapter keyed ADMOB is polled for placement readiness after it
                // prepares.
                if (networkAdapter.key == "ADMOB") {
                    if (adapterReady) {
                        // Polls for up to fallbackTime seconds, every 100 ms. A fallbackTime of 3 waits at most
                        // 3000 ms, about 30 polls. A null fallbackTime means no wait.
                        val timeout: Long =
                            System.currentTimeMillis() + ((networkAdapter.fallbackTime ?: 0) * 1000)
                        while (System.currentTimeMillis() < timeout && networkAdapter.isPlacementReady(
                                placementId
                            ) != true
                        ) {
                            Thread.sleep(100)
                        }
                    }
                }
                val associatedPlacement = networkAdapter.findPlacement(placementId)
                // The first adapter that is both prepared and loadable is shown on the main
                // thread. Because forEachIndexed is inline, the return ends the whole method, so
                // later adapters are not tried.
                if (associatedPlacement?.stream?.isLoadable() == true && adapterReady) {
                    Handler(Looper.getMainLooper()).post {
                        consumeAdapter(networkAdapter, placementId, context)
                    }
                    return
                }
            }
        }
    }

    private fun consumeAdapter(networkAdapter: AdBase, placementId: String, context: Context) {
        // Failures from this consume are ignored, and reload() runs right after the show is
        // requested rather than after it finishes.
        val associatedPlacement = networkAdapter.findPlacement(placementId)
        associatedPlacement?.stream?.consume(context) {}
        reload()
    }

    override fun reportError(reason: String) {
        // Load errors from the controller reach the callback as load failures.
        callback.onAdLoadFailed(reason)
    }


}
