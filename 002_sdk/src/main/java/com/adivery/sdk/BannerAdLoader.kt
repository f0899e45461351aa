/*
 * Loads banner views of one fixed BannerSize for a placement. Each load wraps the caller's
 * callback through this loader's BannerCallbackRegistry, keyed by the network id, and drops the
 * adapter's existing placement before building a fresh stream.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View
import com.adivery.sdk.AdNetworks.AdResponse

class BannerAdLoader(adivery: SdkCore,private val bannerSize: BannerSize, private val retryOnError: Boolean) :BaseAdLoader<AdiveryBannerCallback,View>(adivery) {
    private val callbackRegistry = BannerCallbackRegistry()

    fun getBannerSize(): BannerSize {
        return bannerSize
    }

    override fun loadNetworkAd(context: Context, placementId: String, adNetwork: AdNetworks.Network, networkAdapter: AdBase, serverResponse: AdResponse, callback: AdiveryBannerCallback, onAdLoadOrFailed: () -> Unit) {
        val callback = callbackRegistry.wrap(callback, adNetwork.networkId)

        // Without this, createStream could find the previous banner's placement still registered
        // for this id.
        networkAdapter.removePlacement(placementId)

        // The consumer always returns false, because banners are not shown by consuming the
        // stream.
        networkAdapter.createStream(
            context,
            placementId,
            "BANNER",
            adNetwork,
            serverResponse,
            callback,
            {
                // The lambda ignores its argument and calls onAdLoadOrFailed whether the banner
                // loads or fails.
                networkAdapter.createBanner(bannerSize) { onAdLoadOrFailed() }
            },
            retryOnError = retryOnError, consumer = { _, _ -> false }
        )
    }

}
