/*
 * Serves as the base for race loaders. startRace stores the callback and builds a RaceAdLoader
 * that fetches immediately, and subclasses supply loadFromNetwork, which the fetch step calls for
 * each network. Until startRace has created objectStream, isReady returns false and show and
 * cancel do nothing. Showing hands the stream's asyncConsume to a single-thread executor.
 */
package com.adivery.sdk

import android.content.Context
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class RaceAdLoaderBase<T : AdiveryCallback, S>(val adivery: SdkCore) {

    lateinit var objectStream: AdLoadController<ArrayList<AdBase>, Context>
    val networkAdapters = arrayListOf<AdBase>()
    var lastResponse: AdNetworks.AdResponse? = null
    lateinit var callback: T
    /**
     * With only one thread, overlapping show calls run their consume steps one after another.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun startRace(
        context: Context,
        placementId: String,
        placementType: String,
        callback: T,
        count: Int = 1,
        retryOnError: Boolean = true
    ) {
        // an adapter refuses this placement
        if (hasUnavailableAdapter(placementId)) {
            return
        }
        // callback is assigned together with objectStream, so the initialization check in show
        // also covers the callback.
        this.callback = callback
        this.objectStream = RaceAdLoader(
            retryOnError = retryOnError,
            loader = this as RaceAdLoaderBase<AdiveryCallback, Any>,
            placementId = placementId,
            placementType = placementType,
            context = context,
            count = count,
            callback = callback
        )
        objectStream.fetch()
    }

    fun hasUnavailableAdapter(placementId: String): Boolean {
        // This is true when any registered adapter refuses the placement; with no adapters, all is
        // true and this returns false.
        return !Adivery.getInstance().adapters.all {
            it.canShow(placementId)
        }
    }

    abstract fun loadFromNetwork(
        context: Context,
        placementId: String,
        network: AdNetworks.Network,
        adapter: AdBase,
        response: AdNetworks.AdResponse,
        callback: T
    )

    fun isReady(): Boolean {
        if (!::objectStream.isInitialized) return false

        return objectStream.isLoadable()
    }

    open fun show() {
        if (!::objectStream.isInitialized) return

        // The stream's asyncConsume path runs on the executor, so its blocking prepare().get() and
        // sleeps stay off the caller's thread.
        if (objectStream.isLoadable()) {
            AdFuture.execute(
                ::flushStream,
                executor
            )
        } else {
            callback.onAdShowFailed("No Ad Available at the moment")
        }
    }

    private fun flushStream() {
        objectStream.asyncConsume()
    }

    fun cancel() {
        if (!::objectStream.isInitialized) return
        objectStream.deactivate()
    }
}
