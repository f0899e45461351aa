/*
 * Loads one placement's ad across several ad networks and shows it from the first network that has
 * one ready. loadAd creates an AdRaceRun preloader and calls fetch. Its fetch task requests the
 * placement's network list and stores it in response. Its load task then asks each known adapter,
 * in response order, to load through loadNetworkAd. Availability checks and showing scan the
 * stored adapters for a placement stream that is ready, and subclasses supply loadNetworkAd for
 * their ad format.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.sdk.PlacementAdRequest.NetworkConfig
import java.util.function.Consumer
import java.util.function.Supplier

abstract class AdRace<T: AdEventListener, S>(val adivery: AdiverySdk)
{
    protected val networkAdapters = ArrayList<NetworkAdapter>()

    protected abstract fun loadNetworkAd(context: Context, placementId: String, adNetwork: NetworkConfig, networkAdapter: NetworkAdapter, callback: T)

    var response: PlacementAdRequest.AdResponse? = null

    lateinit var callback: T

    /**
     * Replaced on every loadAd, so a new load drops the previous run; isAdAvailable and show throw
     * if used before the first loadAd.
     */
    lateinit var objectStream: AdPreloader<java.util.ArrayList<NetworkAdapter>, Context>

    fun isAdAvailable(): Boolean = objectStream.isAvailable()

    open fun show(context: Context?)
    {
        if (objectStream.isAvailable())
        {
            objectStream.show(context)
        }
        else
        {
            // A missing ad at show time is reported through the load-failure callback, not the
            // show-failure one.
            callback.onAdLoadFailed("No Ad Available at the moment")
        }
    }

    fun loadAd(context: Context, placementId: String, placementType: String, callback: T)
    {
        this.callback = callback
        objectStream = AdRaceRun(context, placementId, placementType, callback)
        objectStream.fetch()
    }


    inner class AdRaceRun(private val context: Context,
                          private val placementId: String,
                          private val placementType: String,
                          private val callback: T) : AdPreloader<java.util.ArrayList<NetworkAdapter>, Context>() {

        override fun createFetchTask(): AdFuture<*> =
            SdkManager.requestAd(context, adivery, placementId, placementType)
                .thenAcceptAsync(Consumer<PlacementAdRequest.AdResponse?> { response = it })

        override fun createLoadTask(): AdFuture<*>
        {
            return AdFuture.supplyAsync(Supplier<java.util.ArrayList<NetworkAdapter>?> {
                val adapters = arrayListOf<NetworkAdapter>()
                // A null response or an empty network list ends the load with one failure callback
                // and stores no adapters.
                if (response?.networks.isNullOrEmpty())
                {
                    callback.onAdLoadFailed("No Ad found to show")
                    return@Supplier null
                }

                for (network in response?.networks.orEmpty())
                {
                    network?.let {
                        // Networks whose id matches no registered adapter are skipped without a
                        // failure callback.
                        val adapter = adivery.findAdapter(it.id)
                            ?: return@let
                        adapters.add(adapter)
                        loadNetworkAd(context, placementId, it, adapter, this@AdRace.callback)
                    }
                }
                // Adapters are kept in response order, which sets the priority used by isAvailable
                // and show.
                storeFetchedObject(adapters)
                return@Supplier null
            })
        }

        /**
         * Returns true as soon as any stored adapter's stream for this placement is ready, and
         * false when nothing was stored.
         */
        override fun isAvailable(): Boolean {
            fetchedObject?.forEach { adapter ->
                val stream = adapter.findPlacement(placementId)?.
                                        stream
                if (stream?.isAvailable() == true)
                {
                    return true
                }
            }
            return false
        }

        override fun show(context: Context?)
        {
            fetchedObject?.forEach { adapter ->
                val stream = adapter.findPlacement(placementId)?.stream
                if (stream?.isAvailable() == true)
                {
                    adapter.findPlacement(placementId)?.stream?.let {
                        it.show(context)
                    }
                    return
                }
            }
        }

        override fun notifyError(reason: String) {
            callback.onAdLoadFailed(reason)
        }
    }

}
