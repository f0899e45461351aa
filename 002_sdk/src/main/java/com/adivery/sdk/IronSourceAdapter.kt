/*
 * Plugs IronSource into the SDK's ad-network base under the key "IRONSOURCE". onAttached reads
 * app_key, local and an optional mediation_url from params, then starts IronSource on the top
 * activity. Its init callback sets initialized, which RewardedLoader checks before each load.
 * Interstitial loads can instead initialize on first use when given an activity context. fetchAd
 * supplies no response, so loading is left to the IronSource loaders.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.adivery.mediation.ISURL
import com.adivery.mediation.URL
import com.adivery.sdk.AdNetworks.AdResponse
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag
import org.json.JSONObject

class IronSourceAdapter :
    AdBase("IRONSOURCE", "com.ironsource.mediationsdk.IronSource") {

    /**
     * RewardedLoader reads this flag and fails every load while it is false. It is set by the init
     * callback in onAttached, or by the first interstitial load that has an activity context.
     */
    var initialized: Boolean = false

    override fun setLoggingEnabled(loggingEnabled: Boolean) {
        if (loggingEnabled) {
            IronSource.setLogListener(::logIronSourceEvent)
        }
    }

    override fun onAttached() {
        val appKey = params.getString("app_key")
        ISURL.useProxy = params.getBoolean("local")
        params.optString("mediation_url").run {
            if(isNotEmpty()) URL.MEDIATION_URL = this
        }

        // With no top activity, IronSource is not started here and initialized stays false.
        adivery.lifecycleCallbacks.getTopActivity()?.let { activity ->
            AdiveryLogger.logDebug("IS appKey: $appKey")
            IronSource.init(activity, appKey) {
                AdiveryLogger.logInfo("IronSource initialized")
                initialized = true
            }
        }
    }

    override fun fetchAd(
        context: Context,
        adivery: SdkCore,
        placementId: String,
        placementType: String,
        response: AdResponse?,
        count: Int
    ): AdFuture<AdResponse?> = AdFuture.supplyAsync(::emptyResponse)

    override fun createStaticInterstitial() =
        object : InterstitialLoaderBase() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: InterstitialCallback,
                dbId: Long?
            ) {
                // Initializes lazily when the first load comes with an activity
                if (!initialized && context is Activity) {
                    IronSource.init(context, this@IronSourceAdapter.params.getString("app_key"))
                    initialized = true
                }
                // A fresh listener is registered before each load, so ready and failure events
                // reach this load's callback.
                IronSource.setInterstitialListener(
                    InterstitialListenerImpl(
                        callback,
                        this@IronSourceAdapter
                    )
                )
                IronSource.loadInterstitial()
            }
        }

    override fun createRewardedInterstitial() : RewardedLoaderBase {
        // Repeats the mediation_url and local settings from onAttached each time a rewarded loader
        // is created.
        params.optString("mediation_url").run {
            if(isNotEmpty()) URL.MEDIATION_URL = this
        }
        ISURL.useProxy = params.getBoolean("local")
        return RewardedLoader(this)
    }

    override fun resolveNetworkId(placementId: String, network: AdNetworks.Network): String =
        placementId

    private companion object {

        fun logIronSourceEvent(logType: IronSourceTag, message: String, time: Int) {
            AdiveryLogger.logInfo("$logType: $message - $time")
        }

        /**
         * Returns null typed as AdResponse?, which fetchAd supplies asynchronously.
         */
        fun emptyResponse() = null as AdResponse?
    }
}
