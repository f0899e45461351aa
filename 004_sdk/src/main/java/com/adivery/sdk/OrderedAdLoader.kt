/*
 * Base for loaders that fill a placement by trying ad networks in the order a server response
 * lists them. loadAdInOrder skips placements that any adapter reports as not showable and keeps
 * the callback. It then hands the work to an OrderedLoadStream, which fetches the response into
 * config and calls loadNetworkAd for each network.
 */
package com.adivery.sdk

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import com.adivery.sdk.AdAdapter as AdNetworkAdapter
import com.adivery.sdk.AdRequest.AdRequestResponse as BidResult
import com.adivery.sdk.AdRequest.NetworkInfo as NetworkUnit

abstract class OrderedAdLoader<T : AdiveryCallback, S>(val adivery: AdiveryInstance) {

    var config: BidResult? = null
    val networkAdapters: ArrayList<AdNetworkAdapter> = ArrayList()
    lateinit var objectStream: RetryingAdLoader<ArrayList<AdNetworkAdapter>, Context>
    lateinit var callback: T
    /**
     * Called once per listed network that has a registered adapter; implementations must invoke
     * onAdLoadedOrFailed when done, since that ends the stream's AdMob wait.
     */
    abstract fun loadNetworkAd(
        context: Context,
        placementId: String,
        networkUnit: NetworkUnit,
        adapter: AdNetworkAdapter,
        bidResult: BidResult,
        callback: T,
        onAdLoadedOrFailed: () -> Unit
    )

    protected val executor: ExecutorService = Executors.newSingleThreadExecutor()
    fun loadAdInOrder(
        context: Context,
        placementId: String,
        placementType: String,
        callback: T,
        count: Int = 1,
        retryOnError: Boolean = true
    ) {
        if (isPlacementPending(placementId)) {
            return
        }
        // Stored before the stream starts because the stream passes loader.callback, not its own
        // copy, to loadNetworkAd.
        this.callback = callback

        objectStream = OrderedLoadStream(
            retryOnError,
            this,
            placementId,
            placementType,
            context,
            count,
            callback
        )



        objectStream.fetchWithRetry()

    }
    /**
     * Reads the global Adivery instance's adapters rather than adivery; with no adapters the
     * result is false.
     */
    fun isPlacementPending(placementId: String): Boolean {
        // The placement counts as pending as soon as one network adapter reports false for it
        var pending = false
        for (adapter in Adivery.getInstance().adapters) {
            if (pending) {
                return true
            }
            val available: Boolean = adapter.canShow(placementId)
            pending = !available
        }

        return pending
    }
}
