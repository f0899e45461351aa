/*
 * Plugs interstitial placements into the AdRace flow. For each competing network it asks the
 * adapter to request an "INTERSTITIAL" ad. The adapter gets a factory for that network's static
 * interstitial loader and an action that shows the placement's fetched ad and then clears it.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.adivery.sdk.PlacementAdRequest.NetworkConfig

internal class InterstitialNetworkLoader(adivery: AdiverySdk) :
    AdRace<BaseAdCallback, Context>(adivery) {
    override fun loadNetworkAd(
        context: Context,
        placementId: String,
        adNetwork: NetworkConfig,
        networkAdapter: NetworkAdapter,
        callback: BaseAdCallback
    ) {
        // The first lambda creates the format loader, and the second is the show step run later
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
                val placementObject: PlacementEntry<ShowAction>? = networkAdapter.findPlacement(placementId)
                val loadedAd: ShowAction? = placementObject?.stream?.fetchedObject
                // Activity-aware ads get the Activity. Any other fetched ad, or a non-Activity
                // context, falls back to plain show(), and a null fetched ad shows nothing.
                if (context is Activity && loadedAd is ActivityAd) {
                    loadedAd.onActivity(context)
                } else {
                    loadedAd?.show()
                }
                // Clearing fetchedObject after showing stops the same ad from being shown twice.
                networkAdapter.findPlacement(placementId)?.stream?.fetchedObject = null
            }
        )
    }
}
