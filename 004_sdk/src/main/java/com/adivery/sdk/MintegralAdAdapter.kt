/*
 * Connects the Mintegral SDK to Adivery's adapter model. onInitialized reads the network params,
 * applies the optional proxy flag and mediation URL, then starts SDK init through AsyncStream with
 * a listener that only logs the result. Each create method applies the same params again before
 * returning a loader. Each loader builds a new Mintegral handler per load, with a listener that
 * turns SDK events into Adivery callbacks. fetchAdStream skips bidding and always resolves to
 * null.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.mediation.MBridgeURL
import com.adivery.mediation.URL
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.system.a
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import com.adivery.sdk.InterstitialLoaderBase as InterstitialLoader
import com.adivery.sdk.AdFuture as AsyncStream
import com.adivery.sdk.AdiveryInstance as AdiverySdk
import com.adivery.sdk.RewardedLoaderBase as RewardedAdLoader

class MintegralAdAdapter : AdAdapter("MINTEGRAL", "com.mbridge.msdk.MBridgeSDK") {
    override fun onInitialized() {
        try {
            // Only the exact string "true" turns the proxy on. If "local" is missing, getString
            // throws, the throw is swallowed, and useProxy keeps its current value.
            MBridgeURL.useProxy = params.getString("local") == "true"
        } catch (ignored: Throwable) {
        }

        // optString returns "" for a missing key, so an absent value leaves MEDIATION_URL
        // unchanged.
        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.isNotEmpty()) {
            URL.MEDIATION_URL = mediationUrl
        }

        // A missing app_id or app_key is not caught here, so it throws out of onInitialized.
        val appId = params.getString("app_id")
        val appKey = params.getString("app_key")
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        val map = sdk.getMBConfigurationMap(appId, appKey)

        // The init listener only logs the outcome, so nothing here holds loads back until init
        // finishes.
        AsyncStream.runAsync { initSdk(sdk, map, this) }
    }

    override fun onTestModeChanged(testMode: Boolean) {

    }

    override fun getNetworkPlacementId(placementId: String, network: AdRequest.NetworkInfo): String {
        return network.data.getString("unit_id")
    }

    override fun createStaticInterstitial(): InterstitialLoader {
        try {
            // Repeats the proxy and mediation URL setup from onInitialized, so both are set again
            // each time a loader is created.
            MBridgeURL.useProxy = params.getString("local") == "true"
        } catch (ignored: Throwable) {
        }

        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.isNotEmpty()) {
            URL.MEDIATION_URL = mediationUrl
        }
        return MintegralInterstitialLoader()
    }


    override fun createRewardedInterstitial(): RewardedAdLoader {
        try {
            MBridgeURL.useProxy = params.getString("local") == "true"
        } catch (ignored: Throwable) {
        }

        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.isNotEmpty()) {
            URL.MEDIATION_URL = mediationUrl
        }
        return object : RewardedAdLoader() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: RewardedCallback,
                dbId: Long?
            ) {
                // Both ids are required. If either is missing or empty, load returns without ever
                // calling the callback.
                val placementId = params.optString("placement_id", "")
                val unitId = params.optString("unit_id")
                if (placementId.isEmpty() || unitId.isEmpty()) {
                    return
                }
                // Set by the ad when shown; invoked if showing fails
                val showFailedListener = Ref.ObjectRef<(() -> Unit)?>()
                // The handler is built on the application from adivery, not on the context passed
                // to load.
                val videoHandler = MBRewardVideoHandler(adivery.application, placementId, unitId)
                videoHandler.setRewardVideoListener(
                    MintegralRewardListener(
                        callback,
                        videoHandler,
                        showFailedListener,
                        this@MintegralAdAdapter,
                        placementId
                    )
                )
                videoHandler.load()
            }
        }
    }

    /**
     * Every argument is ignored, and the future completes with the null from noBid.
     */
    override fun fetchAdStream(
        context: Context,
        adivery: AdiverySdk,
        placementId: String,
        placementType: String,
        response: AdRequest.AdRequestResponse?,
        count: Int
    ): AsyncStream<AdRequest.AdRequestResponse?> {
        return AsyncStream.supplyAsync {
            noBid()
        }
    }

    companion object {
        private fun initSdk(sdk: a, map: Map<String, String>, network: MintegralAdAdapter) {
            sdk.init(map, network.adivery.application, MintegralInitListener())
        }

        fun noBid(): AdRequest.AdRequestResponse? {
            return null
        }
    }
}
