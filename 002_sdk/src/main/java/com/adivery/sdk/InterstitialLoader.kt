/*
 * Loads interstitial ads from one network by handing the adapter's createStream the placement, the
 * "INTERSTITIAL" type, the server response, a relaying callback and a show lambda. The callback
 * forwards each event to the caller's InterstitialCallback and reloads the placement's stream
 * after a close. The show lambda looks up the fetched ad on the placement's stream and refuses it
 * when the impression limiter denies the placement. Otherwise it shows the ad through the Activity
 * hook or show(), then clears fetchedObject so that stream cannot show the same ad twice.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.adivery.sdk.AdNetworks.AdResponse

class InterstitialLoader(adivery: SdkCore) :
    RaceAdLoaderBase<InterstitialCallback, Context>(adivery) {
    override fun loadFromNetwork(
        context: Context,
        placementId: String,
        adNetwork: AdNetworks.Network,
        networkAdapter: AdBase,
        serverResponse: AdResponse,
        callback: InterstitialCallback
    ) {
        // This only logs. Non-Activity contexts still load, and the check that matters is repeated
        // at show time.
        if (context is Activity) {
            AdiveryLogger.logInfo("Context is activity")
        }
        networkAdapter.createStream(
            context,
            placementId,
            "INTERSTITIAL",
            adNetwork,
            serverResponse,
            object : InterstitialCallback() {
                override fun onAdClosed() {
                    callback.onAdClosed()
                    // After forwarding the close, this placement's stream is consumed; a missing
                    // placement or stream is skipped.
                    val stream = networkAdapter.findPlacement(placementId)?.stream
                    stream?.reload()
                }

                override fun onAdClicked() {
                    callback.onAdClicked()
                }

                override fun onAdLoadFailed(reason: String) {
                    callback.onAdLoadFailed(reason)
                }

                // The base implementation runs before the caller hears of the load.
                override fun onAdLoaded(loadedAd: AdNetworkBase) {
                    super.onAdLoaded(loadedAd)
                    callback.onAdLoaded(loadedAd)
                }

                override fun onAdShowFailed(reason: String) {
                    callback.onAdShowFailed(reason)
                }

                override fun onAdShown() {
                    callback.onAdShown()
                }
            },
            networkAdapter::createStaticInterstitial,
        ) { _, showFailed ->
            val loadedAd = networkAdapter.findPlacement(placementId)?.stream?.fetchedObject
            val impressionLimiter = networkAdapter.adivery.impressionLimiter
            // Without an impression limiter no cap applies; when the cap is hit, the ad is not touched.
            if (impressionLimiter != null && !impressionLimiter.isAllowed(placementId)) {
                callback.onAdShowFailed("Impression cap exceeded")
                // False tells createStream that nothing was shown. The true at the end is returned
                // even when loadedAd was null and nothing ran.
                return@createStream false
            }
            // Only an Activity context reaches activity-ready ads; otherwise showFailed goes to
            // show.
            if (context is Activity && loadedAd is BaseActivityListener) {
                loadedAd.onActivityReady(context)
            } else {
                loadedAd?.show(showFailed)
            }
            val stream = networkAdapter.findPlacement(placementId)?.stream
            stream?.fetchedObject = null
            true
        }
    }
}
