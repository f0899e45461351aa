package com.adivery.sdk

import android.content.Context
import android.view.View

class BannerLoader(adivery: Adivery, val bannerSize: BannerSize) :
    PlacementAd<BannerCallback, View>(adivery) {

    private val callbackWrapper = NetworkCallbackTracker()
    override fun loadAd(
        context: Context,
        placementId: String,
        adNetwork: NetworkConfig,
        networkAdapter: NetworkAdapter,
        callback: BannerCallback
    ) {
        // The caller's callback is used only through a tracker built with this network's id.
        val callbackTracker: BannerCallback =
            callbackWrapper.createTracker(callback, adNetwork.id)
        // Any earlier ad for this placement is closed before a new request.
        networkAdapter.closePlacement(placementId)
        networkAdapter.requestAd(
            context,
            placementId,
            "BANNER",
            adNetwork,
            callbackTracker,
            { networkAdapter.createBanner(bannerSize) },
            {})
    }
}
