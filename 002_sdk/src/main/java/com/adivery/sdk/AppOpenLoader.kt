/*
 * Loads app-open ads through a network adapter's stream and shows them on an Activity.
 * loadFromNetwork wraps the caller's callback so that closing an ad reloads the placement's
 * stream. It also builds a stream whose consumer checks the impression limiter, hands the fetched
 * ad to the activity or to show, and then clears fetchedObject. showAd consumes objectStream with
 * an activity, but only while the stream reports itself loadable.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.adivery.sdk.AdNetworks.AdResponse

class AppOpenLoader(adivery: SdkCore) : RaceAdLoaderBase<InterstitialCallback, Activity>(adivery) {

    fun showAd(activity: Activity) {
        // When the stream is not loadable the call does nothing, and no failure callback is raised
        // from here.
        objectStream.takeIf { it.isLoadable() }?.consume(activity)
    }

    override fun loadFromNetwork(
        context: Context,
        placementId: String,
        adNetwork: AdNetworks.Network,
        networkAdapter: AdBase,
        serverResponse: AdResponse,
        callback: InterstitialCallback
    ) {
        val wrappedCallback = object : InterstitialCallback() {
            override fun onAdClosed() {
                callback.onAdClosed()
                // Reloading after close prepares an ad for the next showAd; if findPlacement
                // returns null, no reload happens.
                networkAdapter.findPlacement(placementId)?.stream?.reload()
            }

            override fun onAdClicked() = callback.onAdClicked()

            override fun onAdLoadFailed(reason: String) = callback.onAdLoadFailed(reason)

            override fun onAdLoaded(loadedAd: AdNetworkBase) {
                // The base InterstitialCallback handling runs before the event is forwarded to the
                // caller.
                super.onAdLoaded(loadedAd)
                callback.onAdLoaded(loadedAd)
            }

            override fun onAdShowFailed(reason: String) = callback.onAdShowFailed(reason)

            override fun onAdShown() = callback.onAdShown()
        }
        networkAdapter.createStream(
            context,
            placementId,
            "APP_OPEN",
            adNetwork,
            serverResponse,
            wrappedCallback,
            networkAdapter::createOpenApp,
            consumer = { activity, onShowFailed ->
                val placement = networkAdapter.findPlacement(placementId)
                val loadedAd = placement?.stream?.fetchedObject
                val impressionLimiter = networkAdapter.adivery.impressionLimiter
                // A missing impression limiter counts as allowed; only an explicit refusal blocks the
                // show, which then returns false.
                if (impressionLimiter?.isAllowed(placementId) == false) {
                    // Reporting through wrappedCallback means the caller's onAdShowFailed receives
                    // this reason.
                    wrappedCallback.onAdShowFailed("Impression cap exceeded")
                    false
                } else {
                    when {
                        // An Activity-aware ad gets the activity; anything else falls back to
                        // show with the given callback.
                        activity is Activity && loadedAd is BaseActivityListener ->
                            loadedAd.onActivityReady(activity)
                        else -> loadedAd?.show(onShowFailed)
                    }
                    // Clearing fetchedObject keeps the same ad from being handed out twice, so a
                    // second consume finds null and shows nothing; this clearing happens even when
                    // loadedAd was already null.
                    networkAdapter.findPlacement(placementId)?.stream?.fetchedObject = null
                    true
                }
            }
        )
    }
}
