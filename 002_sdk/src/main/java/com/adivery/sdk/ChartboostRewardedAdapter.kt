/*
 * Sets up the Chartboost SDK and hands out rewarded loaders. Setup applies consent when gdpr is
 * set, reads the proxy flag and an optional mediation URL, then starts the SDK with app_id and
 * signature_id and turns on prefetching, auto-caching and full logging. createRewardedInterstitial
 * repeats the proxy and URL steps before building each loader.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.mediation.ChartboostURL
import com.adivery.sdk.AdNetworks.AdResponse
import com.adivery.sdk.AdNetworks.Network
import com.adivery.mediation.URL
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Libraries.CBLogging

class ChartboostRewardedAdapter : AdBase("CHARTBOOST", CLASS_NAME) {
    override fun onAttached() {
        AdiveryLogger.logDebug("chartoost initialize called")
        if (gdpr) {
        	Chartboost.setPIDataUseConsent(adivery.application, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL)
        }
        try
        {
            // A missing "local" key throws and is swallowed, which leaves useProxy as it was; only
            // the exact string "true" turns it on.
            ChartboostURL.useProxy = params.getString("local").equals("true");
        }
        catch (ignored: Throwable)
        {
        }
        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.isNotEmpty()) {
            URL.MEDIATION_URL = mediationUrl
        }
        // getString throws if app_id or signature_id is absent, and nothing in onAttached catches
        // it.
        Chartboost.startWithAppId(
            adivery.application,
            params.getString("app_id"),
            params.getString("signature_id")
        )
        Chartboost.setShouldPrefetchVideoContent(true);
        Chartboost.setAutoCacheAds(true)
        Chartboost.setLoggingLevel(CBLogging.Level.ALL)
    }

    override fun setLoggingEnabled(loggingEnabled: Boolean) {
    }



    override fun fetchAd(
        context: Context,
        adivery: SdkCore,
        placementId: String,
        placementType: String,
        response: AdResponse?,
        count: Int
    ): AdFuture<AdResponse?> {
        // No ad is fetched here; the future completes with null.
        return AdFuture.supplyAsync { emptyResponse() }
    }



    override fun resolveNetworkId(placementId: String, network: Network): String {
        // Throws if the network's params lack ad_unit_id.
        return network.params.getString("ad_unit_id")
    }

    override fun createRewardedInterstitial(): RewardedLoaderBase {
        try {
            ChartboostURL.useProxy = params.getString("local").equals("true")
        } catch (ignored: Throwable) {
        }
        val mediationUrl = params.optString("mediation_url");
        if (mediationUrl.isNotEmpty()){
            URL.MEDIATION_URL = mediationUrl
        }
        return ChartboostLoader(this)

    }

    companion object {
        private const val CLASS_NAME = "com.chartboost.sdk.Chartboost"
        private fun emptyResponse(): AdResponse? {
            return null
        }
    }
}
