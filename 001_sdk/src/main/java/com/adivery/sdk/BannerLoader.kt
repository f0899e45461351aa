/*
 * Loads a banner View for a placement by racing ad networks through AdRace, wrapping each
 * network's callback so it is tracked per network ID.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View
import com.adivery.sdk.PlacementAdRequest.NetworkConfig

class BannerLoader(adivery: AdiverySdk, val bannerSize: BannerSize) :
    AdRace<BannerAdCallback, View>(adivery) {

    private val callbackTracker = NetworkCallbackTracker()
    override fun loadNetworkAd(
        context: Context,
        placementId: String,
        adNetwork: NetworkConfig,
        networkAdapter: NetworkAdapter,
        callback: BannerAdCallback
    ) {
        val trackedCallback: BannerAdCallback =
            callbackTracker.createTracker(callback, adNetwork.id)
        // The adapter's placement is closed before every new request for it. The banner is built
        // lazily by the lambda using this loader's bannerSize, and the trailing lambda is empty.
        networkAdapter.closePlacement(placementId)
        networkAdapter.requestAd(
            context,
            placementId,
            "BANNER",
            adNetwork,
            trackedCallback,
            { networkAdapter.createBanner(bannerSize) },
            {})
    }
}
