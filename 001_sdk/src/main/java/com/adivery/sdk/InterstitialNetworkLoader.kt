package com.adivery.sdk

import android.app.Activity
import android.content.Context

internal class InterstitialNetworkLoader(adivery: Adivery) :
    PlacementAd<InterstitialListener, Context>(adivery) {
    override fun loadInterstitial(
        context: Context,
        placementId: String,
        adNetwork: NetworkConfig,
        networkAdapter: NetworkAdapter,
        callback: InterstitialListener
    ) {
        // The first lambda builds the interstitial loader; the second shows the ad already fetched
        // for this placement.
        networkAdapter.requestAd(
            context,
            placementId,
            "INTERSTITIAL",
            adNetwork,
            callback,
            { networkAdapter.createStaticInterstitial() },
            {
                // Shows the fetched ad, then clears it from the placement stream
                val placementObject: Placement? = networkAdapter.getPlacement(placementId)
                // Null when nothing has been fetched; then nothing is shown, but the stream is
                // still cleared.
                val loadedAd: LoadedAd? = placementObject?.stream?.fetchedObject as LoadedAd?
                if (context is Activity && loadedAd is ActivityAd) {
                    (loadedAd as ActivityAd).onActivity(context as Activity?)
                } else {
                    // Used when there is no Activity or the ad is not an ActivityAd.
                    loadedAd?.show()
                }
                // Clearing after showing means each fetched ad is shown at most once through this
                // path.
                networkAdapter.getPlacement<Any, Any>(placementId)?.stream?.fetchedObject = null
            }
        )
    }
}
