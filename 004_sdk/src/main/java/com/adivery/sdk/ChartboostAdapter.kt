/*
 * Connects the Chartboost SDK to the mediation layer for rewarded video. onInitialized reads the
 * proxy flag and mediation URL from params into static settings, then starts Chartboost with the
 * app and signature ids. createRewardedInterstitial refreshes those same settings before returning
 * a RewardedVideoLoader. The loader installs a RewardedDelegate and asks Chartboost to cache a
 * video for one ad unit. The delegate ignores callbacks for other locations, hands back a
 * RewardedShower once the video is cached, and records impression and completion events on the
 * placement found through findPlacement.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.mediation.ChartboostURL
import com.adivery.mediation.URL
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
import org.json.JSONObject
import com.adivery.sdk.AdFuture as AsyncStream
import com.adivery.sdk.AdNetworkBase as ShowableAd
import com.adivery.sdk.AdiveryInstance as AdiverySdk
import com.adivery.sdk.RewardedCallback as RewardedAdCallback
import com.adivery.sdk.RewardedLoaderBase as RewardedAdLoader

internal class ChartboostAdapter : AdAdapter("CHARTBOOST", "com.chartboost.sdk.Chartboost") {

    override fun getNetworkPlacementId(
        placementId: String,
        network: AdRequest.NetworkInfo
    ): String {
        // org.json getString throws if "ad_unit_id" is absent, so a network entry without it fails
        // here instead of yielding a blank id.
        return network.data.getString("ad_unit_id")
    }

    override fun fetchAdStream(
        context: Context,
        adivery: AdiverySdk,
        placementId: String,
        placementType: String,
        response: AdRequest.AdRequestResponse?,
        count: Int
    ): AsyncStream<AdRequest.AdRequestResponse?> {
        // This network builds no server response, so the stream completes asynchronously with
        // null.
        return AsyncStream.supplyAsync { noResponse() }
    }

    override fun onInitialized() {
        AdiveryLogger.logDebug("chartoost initialize called")
        // Consent is set before startWithAppId, so it is already in place when the SDK starts.
        if (isGdpr()) {
            Chartboost.setPIDataUseConsent(adivery.application, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL)
        }
        // Only the exact string "true" turns the proxy on. A missing "local" key makes getString
        // throw, and the catch then leaves useProxy at its previous value.
        try {
            ChartboostURL.useProxy = params.getString("local").equals("true")
        } catch (ex: Throwable) {
        }

        // optString gives an empty string for a missing key, so MEDIATION_URL changes only when
        // params carry a non-empty URL.
        val mediation = params.optString("mediation_url");
        if (mediation.isNotEmpty()) {
            URL.MEDIATION_URL = mediation
        }

        // A missing "app_id" or "signature_id" makes getString throw out of onInitialized before
        // Chartboost is started.
        Chartboost.startWithAppId(
            adivery.application,
            params.getString("app_id"),
            params.getString("signature_id")
        )
        Chartboost.setShouldPrefetchVideoContent(true)
        Chartboost.setAutoCacheAds(true)
        Chartboost.setLoggingLevel(CBLogging.Level.ALL);
    }

    override fun onTestModeChanged(testMode: Boolean) {}

    /**
     * The same proxy and URL setup as onInitialized runs again, so the static settings follow this
     * adapter's params each time a loader is created.
     */
    override fun createRewardedInterstitial(): RewardedAdLoader {
        try {
            ChartboostURL.useProxy = params.getString("local").equals("true")
        } catch (ex: Throwable) {
        }

        val mediation = params.optString("mediation_url");
        if (mediation.isNotEmpty()) {
            URL.MEDIATION_URL = mediation
        }
        return RewardedVideoLoader(this)
    }

    class RewardedVideoLoader(private val chartboostAdapter: ChartboostAdapter) : RewardedAdLoader() {
        override fun load(
            context: Context,
            params: JSONObject,
            callback: RewardedAdCallback,
            dbId: Long?
        ) {
            val adUnitId: String = params.optString("ad_unit_id")
            // An empty or missing ad unit id fails the load without asking Chartboost.
            if (adUnitId.isEmpty()) {
                callback.onAdLoadFailed("Chartboost: ad_unit_id is missing")
                return
            }

            // Chartboost.setDelegate is a static setter, so the delegate is installed before
            // caching starts and must be in place when didCacheRewardedVideo arrives.
            Chartboost.setDelegate(RewardedDelegate(adUnitId, callback, this, chartboostAdapter))
            Chartboost.cacheRewardedVideo(adUnitId)
        }

        class RewardedDelegate(
            private val adUnitId: String,
            private val callback: RewardedAdCallback,
            private val rewardedAdLoader: RewardedVideoLoader,
            private val chartboostAdapter: ChartboostAdapter
        ) : ChartboostDelegate() {

            /**
             * Availability is checked again at show time, because a video cached earlier may no
             * longer be ready. When it is not ready, onAdShowFailed is called if one was given.
             */
            class RewardedShower(private val location: String?) : ShowableAd() {
                override fun show(onAdShowFailed: (() -> Unit)?) {
                    if (Chartboost.hasRewardedVideo(location)) {
                        Chartboost.showRewardedVideo(location)
                    } else {
                        onAdShowFailed?.invoke()
                    }
                }

                override fun isAvailable(): Boolean {
                    return Chartboost.hasRewardedVideo(location)
                }

                override fun getName(): String = "CHARTBOOST"
            }

            /**
             * The impression event is queued only after Chartboost reports that the video was
             * displayed, and never at cache time.
             */
            override fun didDisplayRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    callback.onAdShown()
                    chartboostAdapter.findPlacement(adUnitId)?.networkInfo?.events?.enqueueEvents("impression")
                }
            }

            override fun didCacheRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    callback.onAdLoaded(RewardedShower(location))
                }
            }

            /**
             * The reward amount is not used. Only the flag on the loader is set, which
             * didCloseRewardedVideo later reports.
             */
            override fun didCompleteRewardedVideo(location: String?, reward: Int) {
                if (location == adUnitId) {
                    rewardedAdLoader.rewardEarned = true
                    chartboostAdapter.findPlacement(adUnitId)?.networkInfo?.events?.enqueueEvents("complete")
                }
            }

            override fun didCloseRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    // The value passed is the loader flag that didCompleteRewardedVideo sets.
                    callback.onDismissed(rewardedAdLoader.rewardEarned)
                }
            }

            /**
             * The close callback, not this one, tells the caller that the ad was dismissed.
             */
            override fun didDismissRewardedVideo(location: String?) {}

            override fun didClickRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    callback.onAdClicked()
                }
            }

            override fun didFailToLoadRewardedVideo(location: String?, error: CBError.CBImpressionError?) {
                if (location == adUnitId) {
                    // The string template turns a null error into the text "null" and does not
                    // throw.
                    callback.onAdLoadFailed("$error")
                    // Only a failure at this delegate's own location consumes its loader.
                    chartboostAdapter.findPlacement(adUnitId)?.loader?.scheduleConsume()
                }
            }
        }
    }

    companion object {
        private fun noResponse(): AdRequest.AdRequestResponse? {
            return null
        }
    }
}
