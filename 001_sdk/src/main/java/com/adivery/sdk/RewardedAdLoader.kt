package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.adivery.sdk.AdRequest2.NetworkConfig

class RewardedAdRace(adivery: AdiverySdk) : AdRace<RewardedAdCallback2, Context>(adivery) {
    override fun loadNetworkAd(
        context: Context,
        placementId: String,
        adNetwork: NetworkConfig,
        networkAdapter: NetworkAdapter,
        callback: RewardedAdCallback2
    ) {
        networkAdapter.requestAd(
            context,
            placementId,
            "REWARDED",
            adNetwork,
            callback,
            networkAdapter::createRewardedInterstitial
        ) {
            // The ad is shown through the Activity when both types allow it, otherwise via show().
            val fetchedAd = networkAdapter
                .findPlacement(placementId)
                ?.stream
                ?.fetchedObject
            if (context is Activity && fetchedAd is ActivityAd) {
                fetchedAd.onActivity(context)
            } else {
                fetchedAd?.show()
            }
            // Clearing the ad makes isAvailable false until the next load fills it again.
            networkAdapter.findPlacement(placementId)?.stream?.fetchedObject = null
        }
    }
}
