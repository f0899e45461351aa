/*
 * Rewarded variant of AdRace. loadNetworkAd registers a REWARDED placement with the adapter,
 * builds loaders through createRewardedInterstitial, and its consumer lambda shows whatever ad the
 * placement's stream has fetched.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.adivery.sdk.PlacementAdRequest.NetworkConfig

class RewardedAdRace(adivery: AdiverySdk) : AdRace<RewardedAdEventCallback, Context>(adivery) {
    override fun loadNetworkAd(
        context: Context,
        placementId: String,
        adNetwork: NetworkConfig,
        networkAdapter: NetworkAdapter,
        callback: RewardedAdEventCallback
    ) {
        networkAdapter.requestAd(
            context,
            placementId,
            "REWARDED",
            adNetwork,
            callback,
            networkAdapter::createRewardedInterstitial
        ) {
            val fetchedAd = networkAdapter
                .findPlacement(placementId)
                ?.stream
                ?.fetchedObject
            // An ActivityAd is given the Activity when the context is one; otherwise show is
            // called. fetchedObject is cleared afterwards, which makes isAvailable false until the
            // next load delivers an ad.
            if (context is Activity && fetchedAd is ActivityAd) {
                fetchedAd.onActivity(context)
            } else {
                fetchedAd?.show()
            }
            networkAdapter.findPlacement(placementId)?.stream?.fetchedObject = null
        }
    }
}
