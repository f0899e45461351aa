/*
 * Connects the Chartboost SDK as a mediation network that serves only rewarded video. load starts
 * the SDK with app_id and signature_id from the adapter params, and each
 * ChartboostRewardedLoader.loadAd then installs a ChartboostDelegateImpl and asks Chartboost to
 * cache the video for one ad unit id. The delegate turns Chartboost's location-keyed callbacks
 * into RewardedAdEventCallback events. After a successful cache it hands back a
 * ChartboostShowAction that plays the cached video. The loader's rewarded flag is shared by the
 * delegate's complete and close callbacks, so complete has to arrive before close for the close to
 * report a reward.
 */
package com.adivery.sdk

import android.content.Context
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
import org.json.JSONObject

class ChartboostNetworkAdapter : NetworkAdapter("CHARTBOOST", "com.chartboost.sdk.Chartboost") {
    companion object {
        /**
         * Supplies the null response that fetchAd returns, so no ad content is fetched through
         * that path.
         */
        private fun emptyResult(): PlacementAdRequest.AdResponse? = null
    }

    override fun load() {
        // Consent is set before startWithAppId and only when gdpr is true; otherwise no consent
        // value is set here.
        if (gdpr) {
            Chartboost.setPIDataUseConsent(adivery.application,
                Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL)
        }
        // getString throws JSONException when either key is missing from params, so a config
        // without app_id or signature_id fails here before any of the SDK settings below are
        // applied.
        Chartboost.startWithAppId(adivery.application, params.getString("app_id"), params.getString("signature_id"))
        Chartboost.setShouldPrefetchVideoContent(true)
        Chartboost.setAutoCacheAds(true)
        Chartboost.setLoggingLevel(CBLogging.Level.ALL)
    }

    override fun setLoggingEnabled(loggingEnabled: Boolean) {}

    override fun fetchAd(
        context: Context,
        adivery: AdiverySdk,
        placementId: String,
        placementType: String
    ): AdFuture<PlacementAdRequest.AdResponse?> {
        // Completes with null asynchronously; ads from this network are loaded through
        // createRewardedInterstitial instead.
        return AdFuture.supplyAsync { emptyResult() }
    }

    override fun getNetworkPlacement(placementId: String, network: PlacementAdRequest.NetworkConfig): String {
        return network.network.getString("ad_unit_id")
    }

    override fun createRewardedInterstitial(): RewardedCreator {
        return ChartboostRewardedLoader(this)
    }

    class ChartboostRewardedLoader(private val adapter: ChartboostNetworkAdapter) : RewardedCreator() {
        override fun loadAd(context: Context, params: JSONObject, callback: RewardedAdEventCallback) {
            val adUnitId = params.optString("ad_unit_id")
            // optString returns an empty string for a missing key. In that case no load starts and
            // the load is reported as failed.
            if (adUnitId.isEmpty()) {
                callback.onAdLoadFailed("Chartboost: ad_unit_id is invalid.")
                return
            }

            // The delegate is set on the Chartboost class, not per ad unit, which is why each
            // delegate callback below compares location with adUnitId before acting.
            Chartboost.setDelegate(ChartboostDelegateImpl(adUnitId, callback, this, adapter))
            Chartboost.cacheRewardedVideo(adUnitId)
        }

        class ChartboostDelegateImpl(
            private val adUnitId: String,
            private val callback: RewardedAdEventCallback,
            private val loader: ChartboostRewardedLoader,
            private val adapter: ChartboostNetworkAdapter
        ) : ChartboostDelegate() {
            override fun didCacheRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    callback.onAdLoaded(ChartboostShowAction(location))
                }
            }

            override fun didDisplayRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    callback.onAdShown()
                }
            }

            override fun didClickRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    callback.onAdClicked()
                }
            }

            override fun didCloseRewardedVideo(location: String?) {
                if (location == adUnitId) {
                    callback.onAdClosed(loader.rewarded)
                }
            }

            override fun didDismissRewardedVideo(location: String?) {

            }

            override fun didFailToLoadRewardedVideo(location: String?, error: CBError.CBImpressionError?) {
                if (location == adUnitId) {
                    // The string template formats a null error as the text null.
                    callback.onAdLoadFailed("$error")
                    // The retry is scheduled only when this delegate's location failed.
                    adapter.findPlacement(adUnitId)?.stream?.scheduleRetry()
                }
            }

            override fun didCompleteRewardedVideo(location: String?, reward: Int) {
                if (location == adUnitId) {
                    // Records the completed view. Later onAdClosed calls pass this flag.
                    loader.rewarded = true
                    adapter.findPlacement(adUnitId)?.network?.events?.enqueueEvents("complete")
                }
            }

            class ChartboostShowAction(private val location: String?) : ShowAction() {
                override fun show() {
                    // If the video is no longer cached, show returns without playing or reporting
                    // anything.
                    if (Chartboost.hasRewardedVideo(location)) {
                        Chartboost.showRewardedVideo(location)
                    }
                }
            }
        }
    }
}
