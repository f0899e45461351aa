/*
 * Loads ads for a placement in two stages: a server request returns a placement response, then
 * each network adapter named in that response is asked to load its ad. `loadAdInOrder` builds an
 * `OrderedAdLoad` controller and starts it with `fetch()`. The controller's preload task stores
 * the server response in the loader's shared `response` field. Its fetch task reads that field,
 * drives `loadNetworkAd` for each known network, and hands the collected adapters back through
 * `assignFetchedObject`. Showing goes through `consume` or `asyncConsume`, which walk those
 * adapters in response order and show the first one whose stream is loadable.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import com.adivery.sdk.AdNetworks.AdResponse

abstract class BaseAdLoader<T : AdiveryCallback, S : Any>(val adivery: SdkCore) {
    /**
     * Assigned only by `loadAdInOrder` after the adapter check passes; reading it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var callback: T
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * `handleResponse` writes this and `tryLoadAds` reads it. Each new response replaces the
     * previous one, including with null.
     */
    var response: AdResponse? = null

    /**
     * Replaced with a new controller on every `loadAdInOrder` call that passes the adapter check.
     * It stays unset before that, which is why `isLoading` and `cancel` test `isInitialized`
     * first.
     */
    lateinit var objectStream: AdLoadController<ArrayList<AdBase>, Context>
    val fetchedObjects: ArrayList<AdBase> = ArrayList()

    fun loadAdInOrder(
        context: Context,
        placementId: String,
        placementType: String,
        callback: T,
        count: Int = 1,
        retryOnError: Boolean = true
    ) {
        // A refusing adapter ends the call silently: no callback is invoked, and `callback` and
        // `objectStream` keep their previous values.
        if (hasUnavailableAdapter(placementId)) {
            return
        }

        this.callback = callback

        objectStream = OrderedAdLoad(
            retryOnError, this@BaseAdLoader, placementId, placementType, context, count, callback
        )

        objectStream.fetch()
    }

    // True when any registered adapter refuses this placement.
    internal fun hasUnavailableAdapter(placementId: String): Boolean {
        var check = false
        Adivery.getInstance().adapters.forEach {
            // Once `check` is true, the `||` short-circuits, so `canShow` is not called on later
            // adapters. For example, adapters answering true, false, true give true, and the third
            // adapter is never asked.
            if (check || !it.canShow(placementId)) {
                check = true
            }
        }
        return check
    }


    /** True while this loader's stream has a preloaded response and keeps fetching. */
    fun isLoading(): Boolean = ::objectStream.isInitialized && objectStream.isActive

    /** Stops this loader's stream from fetching again. */
    fun cancel() {
        if (::objectStream.isInitialized) objectStream.deactivate()
    }

    /**
     * Subclass hook that loads one network's ad. Calling `onLoaded` is the only thing that ends
     * `tryLoadAds`'s AdMob wait early.
     */
    abstract fun loadNetworkAd(
        context: Context,
        placementId: String,
        network: AdNetworks.Network,
        adapter: AdBase,
        response: AdResponse,
        callback: T,
        onLoaded: () -> Unit
    )

    private class OrderedAdLoad<C : AdiveryCallback>(
        retryOnError: Boolean,
        private val loader: BaseAdLoader<C, *>,
        private val placementId: String,
        private val placementType: String,
        private val context: Context,
        private val count: Int,
        private val callback: C
    ) : AdLoadController<ArrayList<AdBase>, Context>(retryOnError) {

        // The request is logged before it is sent so the log row can be updated with the status
        // and elapsed time. logId is null when there is no tracking manager, and then no update
        // happens.
        override fun createPreloadTask(): AdFuture<*> {
            // The same start time feeds the elapsed-time value in both `handleResponse` and
            // `handleError`.
            val invokeTime = System.currentTimeMillis()

            val logId = loader.adivery.trackingManager?.insertLog(
                invokeTime.toString(),
                AdRequestUrls.getAdRequestUrl(),
                placementId,
                placementType
            )
            // Requests `count` ads. On success the response is stored on the loader; on failure
            // the log row is updated and the error rethrown.
            return AdRequestManager.loadPlacementAsync(
                context,
                loader.adivery,
                placementId,
                placementType,
                count
            )
                .thenAccept { result ->
                    handleResponse(logId = logId, loader, invokeTime, result)
                }
                .exceptionally { error ->
                    handleError(logId, loader, invokeTime, error)
                }
        }

        // Runs `tryLoadAds` asynchronously. The future's value is null because the adapters reach
        // the controller through `assignFetchedObject` instead.
        override fun createFetchTask(): AdFuture<*> =
            AdFuture.supplyAsync<Void?> {
                tryLoadAds(loader, callback, this, context, placementId)
                null
            }

        // A null or empty adapter list yields false.
        override fun isLoadable(): Boolean {
            fetchedObject?.forEach {
                if (it.findPlacement(placementId)?.stream?.isLoadable() == true) {
                    return true
                }
            }

            return false
        }

        override fun onConsumed() {
            // After a show, `isLoadable` returns false until the next fetch assigns a new list.
            fetchedObject = ArrayList()
        }

        override fun consume(context: Context?, showFailed: (() -> Unit)?) {
            // Only the first adapter with a loadable stream is consumed; the `return` below leaves
            // `consume` right after it.
            fetchedObject?.forEach { adapter ->
                val stream = adapter.findPlacement(placementId)?.stream
                if (stream?.isLoadable() == true) {
                    adapter.findPlacement(placementId)?.stream?.consume(context) {
                        // Fall back to the next loadable network after the failed one.
                        try {
                            // Only adapters positioned after the failed one are considered. With
                            // [A, B, C], if A fails to show and B is not loadable, C is consumed.
                            // If no later stream is loadable, `first` throws
                            // `NoSuchElementException`, and the catch turns that into
                            // `onAdShowFailed`.
                            fetchedObject?.let { ads ->
                                ads.filter { other ->
                                    adapter.key != other.key &&
                                        fetchedObject!!.indexOf(other) > fetchedObject!!.indexOf(adapter)
                                }
                                    .map { other -> other.findPlacement(placementId)?.stream }
                                    .first { next -> next?.isLoadable() == true }
                                    ?.consume(context)
                            }
                        } catch (e: Exception) {
                            callback.onAdShowFailed("No Network found to show ad")
                        }
                    }
                    return
                }
            }
        }

        override fun asyncConsume(showFailed: (() -> Unit)?) {
            AdiveryLogger.logDebug("Async Consume for adivery adrace called. $fetchedObject")
            fetchedObject?.forEach { adapter ->
                val isReady = adapter.prepare().get()
                // Only AdMob gets the extra readiness wait, and only after `prepare` reported
                // ready.
                if (adapter.key == "ADMOB") {
                    if (isReady) {
                        val delay = adapter.fallbackTime ?: 0
                        // A fallbackTime of 3 lets AdMob poll readiness every 100 ms for up to 3000
                        // ms. A null fallbackTime means no wait.
                        val time = System.currentTimeMillis() + delay * 1000
                        while (System.currentTimeMillis() < time) {
                            if (adapter.isPlacementReady(placementId) == true) {
                                break
                            }
                            Thread.sleep(100L)
                        }
                    }
                }

                val stream = adapter.findPlacement(placementId)?.stream
                // An adapter is shown only when it is both prepared and loadable. The show is
                // posted to the main looper, and the `return` stops the search at the first such
                // adapter.
                if (stream?.isLoadable() == true) {
                    if (isReady) {
                        Handler(Looper.getMainLooper()).post {
                            showNetworkAd(adapter, placementId, context, this)
                        }
                        return
                    }
                }
            }
        }

        override fun reportError(message: String) {
            // Controller-level load failures reach the callback that was passed to
            // `loadAdInOrder`.
            callback.onAdLoadFailed(
                message
            )
        }

        companion object {
            private fun showNetworkAd(
                adapter: AdBase,
                placementId: String,
                context: Context,
                orderedAdLoad: OrderedAdLoad<*>
            ) {
                // The empty failure handler means this path has no fallback to later networks. The
                // controller is then asked to reload for the next show.
                adapter.findPlacement(placementId)?.stream?.consume(context) {}
                orderedAdLoad.reload()
            }


            private fun <D : AdiveryCallback> tryLoadAds(
                loader: BaseAdLoader<D, *>,
                callback: AdiveryCallback,
                holder: OrderedAdLoad<D>,
                context: Context,
                placementId: String
            ) {
                // Only adapters the SDK can resolve by `networkId` are collected, in response
                // order; that order drives the fallback in `consume`.
                val ads = ArrayList<AdBase>()

                // Plain `let` always runs the block, so a null response, null networks and an
                // empty list all take the same failure path. In that case `onAdLoadFailed` is
                // called and nothing is assigned.
                loader.response?.networks.let { networks ->
                    if (networks?.isNotEmpty() != true) {
                        callback.onAdLoadFailed("No ad available at the moment")
                        return
                    }

                    var isLoaded = false

                    networks.forEach { network ->
                        if (network == null) return@forEach

                        // A network with no matching adapter is skipped for loading, but the AdMob
                        // wait below still runs with zero delay.
                        val adapter = loader.adivery.findAdapter(network.networkId)

                        if (adapter != null) {
                            ads += adapter
                            loader.loadNetworkAd(
                                context = context,
                                placementId = placementId,
                                network = network,
                                adapter = adapter,
                                response = loader.response!!,
                                callback = loader.callback,
                                onLoaded = { isLoaded = true }
                            )
                        }

                        // Give AdMob up to its configured number of seconds to finish loading.
                        if (network.networkId == "ADMOB") {
                            // Blocks this worker thread, polling `isLoaded` every 100 ms. A
                            // `fallbackTime` of 2 waits up to 2000 ms; a missing adapter or null
                            // `fallbackTime` gives 0 and no wait.
                            val delay = adapter?.fallbackTime ?: 0
                            val time = System.currentTimeMillis() + delay * 1000
                            while (System.currentTimeMillis() < time) {
                                if (isLoaded) {
                                    break
                                }
                                Thread.sleep(100L)
                            }
                        }
                    }

                    // Assigned even when empty, for example when no network id matched an adapter.
                    holder.assignFetchedObject(ads)
                }
            }

            /**
             * The status code is logged only when the cause is an AdRequestException. The rethrow
             * keeps the future failed.
             */
            private fun <C : AdiveryCallback> handleError(
                logId: Long?,
                loader: BaseAdLoader<C, *>,
                invokeTime: Long,
                error: Throwable
            ): Nothing {
                (error.cause as? AdRequestException)?.let {
                    // Without a log id, or when the cause is not an `AdRequestException`, the log
                    // row is left unchanged.
                    if (logId != null) {
                        loader.adivery.trackingManager?.updateLog(
                            id = logId,
                            resStatus = it.statusCode.toString(),
                            resTime = (System.currentTimeMillis() - invokeTime).toString()
                        )
                    }
                }

                throw error
            }

            private fun <C : AdiveryCallback> handleResponse(
                logId: Long?,
                loader: BaseAdLoader<C, *>,
                invokeTime: Long,
                result: AdResponse?
            ) {
                // The response is stored even when `result` is null. A later `tryLoadAds` then
                // reports "No ad available at the moment".
                if (logId != null) {
                    loader.adivery.trackingManager?.updateLog(
                        id = logId,
                        resStatus = result?.statusCode.toString(),
                        resTime = (System.currentTimeMillis() - invokeTime).toString()
                    )
                }

                // The log row id travels with the response.
                result?.logId = logId
                loader.response = result
            }
        }
    }
}
