/*
 * Connects the MBridge ad SDK to the mediation framework through AdBase. onAttached applies the
 * proxy and mediation URL settings from params, then starts SDK initialization on the main thread
 * with app_id and app_key. The loader factories reapply the same settings and return loaders that
 * build an MBridge handler from placement_id and unit_id, attach a listener that forwards SDK
 * events to the framework callback, and start loading. On load success the listener hands the
 * callback a showable that wraps the same handler. For rewarded ads, a shared Ref.ObjectRef
 * carries the show callback from the showable to the listener, and a fully viewed ad also enqueues
 * a "complete" event on its placement's network.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.mediation.MBridgeURL
import com.adivery.mediation.URL
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MintegralAdapter : AdBase("MINTEGRAL", "com.mbridge.msdk.MBridgeSDK") {

    override fun resolveNetworkId(placementId: String, network: AdNetworks.Network): String {
        // The placementId argument is ignored; the id always comes from the network's "unit_id"
        // param, and getString throws JSONException when that key is absent.
        return network.params.getString("unit_id")
    }

    override fun fetchAd(
            context: Context,
            adivery: SdkCore,
            placementId: String,
            placementType: String,
            response: AdNetworks.AdResponse?,
            count: Int
    ): AdFuture<AdNetworks.AdResponse?> {
        // Inputs are ignored and the future completes with null.
        return AdFuture.supplyAsync { null }
    }

    override fun onAttached() {
        // A missing or malformed "local" value leaves the proxy setting unchanged
        try {
            // The match is exact: "true" enables the proxy, while "TRUE" or "1" disable it.
            MBridgeURL.useProxy = params.getString("local") == "true"
        } catch (e: Throwable) {
        }
        // optString yields an empty string when the key is missing, so an absent mediation_url
        // keeps whatever MEDIATION_URL already holds.
        val mediationURL = params.optString("mediation_url")
        if (mediationURL.isNotEmpty()) {
            URL.MEDIATION_URL = mediationURL
        }
        // A missing app_id or app_key throws here, before init is scheduled, and the exception
        // leaves onAttached.
        val appId = params.getString("app_id")
        val appKey = params.getString("app_key")
        val sdkInstance = MBridgeSDKFactory.getMBridgeSDK()
        val config = sdkInstance.getMBConfigurationMap(appId, appKey)
        // Init is posted to the main thread. Its outcome is only logged, and nothing here waits
        // for it or records it.
        runOnMainThread(Runnable {
            sdkInstance.init(config, adivery.application, object : SDKInitStatusListener {
                override fun onInitSuccess() {
                    AdiveryLogger.logDebug("Mintegral init SUCCESS")
                }

                override fun onInitFail(errorMessage: String?) {
                    AdiveryLogger.logDebug("Mintegral init failed: $errorMessage")
                }
            })
        })
    }

    override fun setLoggingEnabled(loggingEnabled: Boolean) {}

    /**
     * These settings are written to shared fields reached through their class names, so each
     * loader creation overwrites whatever was set before.
     */
    override fun createStaticInterstitial(): InterstitialLoaderBase {
        try {
            MBridgeURL.useProxy = params.getString("local") == "true"
        } catch (e: Throwable) {
        }
        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.isNotEmpty()) {
            URL.MEDIATION_URL = mediationUrl
        }
        return InterstitialAdLoader()
    }

    override fun createRewardedInterstitial(): RewardedLoaderBase {
        try {
            MBridgeURL.useProxy = params.getString("local") == "true"
        } catch (e: Throwable) {
        }
        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.isNotEmpty()) {
            URL.MEDIATION_URL = mediationUrl
        }

        return object : RewardedLoaderBase() {
            override fun load(
                    context: Context,
                    params: JSONObject,
                    callback: RewardedCallback,
                    dbId: Long?
            ) {
                // Both ids must be non-empty, or load returns without calling the callback. For
                // example, params holding only unit_id does nothing.
                val placementId = params.optString("placement_id", "")
                val unitId = params.optString("unit_id")
                if (placementId.isNotEmpty() && unitId.isNotEmpty()) {
                    // The handler is built from the application context, not the context passed to
                    // load.
                    val videoHandler = MBRewardVideoHandler(adivery.application,
                            placementId, unitId)
                    // The ref starts empty and is shared by the listener and the showable it
                    // creates, which lets show pass its callback to onShowFail.
                    val showFailListener = Ref.ObjectRef<(() -> Unit)?>()
                    videoHandler.setRewardVideoListener(
                            RewardVideoEventListener(callback, videoHandler, showFailListener,
                                    this@MintegralAdapter, unitId))
                    // Loading is asynchronous, and results arrive only through the listener set
                    // above.
                    videoHandler.load()
                    return
                }
            }
        }
    }

    /**
     * This class is nested rather than inner, so it cannot reach the adapter's params or adivery
     * and uses the context passed to load.
     */
    class InterstitialAdLoader : InterstitialLoaderBase() {
        override fun load(
                context: Context,
                params: JSONObject,
                callback: InterstitialCallback,
                dbId: Long?
        ) {
            val placementId = params.optString("placement_id", "")
            val unitId = params.optString("unit_id")
            if (placementId.isNotEmpty() && unitId.isNotEmpty()) {
                val interstitialHandler = MBNewInterstitialHandler(context, placementId,
                        unitId)
                interstitialHandler.setInterstitialVideoListener(
                        InterstitialEventListener(callback, interstitialHandler))
                interstitialHandler.load()
                return
            }
        }

        /**
         * Lifecycle events map one-to-one onto the callback. Video complete, end card, campaign
         * and NI reward events are ignored.
         */
        class InterstitialEventListener(private val callback: InterstitialCallback,
                                    private val interstitialHandler: MBNewInterstitialHandler) : NewInterstitialListener {

            override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                // The showable wraps the handler that loaded, so show plays this loaded ad.
                callback.onAdLoaded(InterstitialShowable(interstitialHandler))
            }

            override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) {
                callback.onAdLoadFailed("Mintegral load failed: " + errorMsg)
                AdiveryLogger.logInfo("Mintegral load failed: " + errorMsg)
            }

            override fun onAdShow(ids: MBridgeIds?) {
                callback.onAdShown()
            }

            override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
                callback.onAdClosed()
            }

            override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
                callback.onAdShowFailed("Mintegral show failed: " + errorMsg)
            }

            override fun onAdClicked(ids: MBridgeIds?) {
                callback.onAdClicked()
            }

            override fun onVideoComplete(ids: MBridgeIds?) {
            }

            override fun onEndcardShow(ids: MBridgeIds?) {
            }

            override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
            }

            override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {
            }

            /**
             * Availability is always reported as true without asking the handler, and the callback
             * passed to show is not used.
             */
            class InterstitialShowable(private val interstitial: MBNewInterstitialHandler) : MintegralNetwork() {
                override fun isAvailable(): Boolean {
                    return true
                }

                override fun show(callback: (() -> Unit)?) {
                    interstitial.show()
                }
            }
        }
    }

    /**
     * The loader passes its unit id into placementId, and onAdClose uses that value for the
     * placement lookup.
     */
    class RewardVideoEventListener(
            private val callback: RewardedCallback,
            private val videoHandler: MBRewardVideoHandler,
            private val showFailListener: Ref.ObjectRef<(() -> Unit)?>,
            private val adapter: MintegralAdapter,
            val placementId: String
    ) : RewardVideoListener {

        override fun onVideoLoadSuccess(ids: MBridgeIds?) {
            AdiveryLogger.logDebug("Mbridge ad ready to show")
            callback.onAdLoaded(RewardShowable(videoHandler, showFailListener))
        }

        override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
            AdiveryLogger.logDebug("load failed: " + errorMsg)
            // A null message is reported as "MBridge: no fill".
            callback.onAdLoadFailed(errorMsg ?: "MBridge: no fill")
        }

        override fun onVideoAdClicked(ids: MBridgeIds?) {
            callback.onAdClicked()
        }

        override fun onAdShow(ids: MBridgeIds?) {
            callback.onAdShown()
        }

        override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
            // A null info counts as not completed, so onDismissed(false) is called and no event is
            // queued.
            val completeView = info?.isCompleteView ?: false
            callback.onDismissed(completeView)
            if (info != null) {
                if (info.isCompleteView) {
                    // If findPlacement returns null or the placement has no network, the safe
                    // calls skip the event.
                    val placement = adapter.findPlacement(placementId)
                    val network = placement?.network
                    network?.events?.enqueueEvents("complete")
                }
            }
        }

        override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
            // This is null unless RewardShowable.show has already stored a callback.
            showFailListener.element?.invoke()
            callback.onAdShowFailed(errorMsg ?: "MBridge: Unknown Error")
        }

        override fun onLoadSuccess(ids: MBridgeIds?) {
            AdiveryLogger.logDebug("mbrdige load success")
        }

        override fun onVideoComplete(ids: MBridgeIds?) {
        }

        override fun onEndcardShow(ids: MBridgeIds?) {
        }

        class RewardShowable(private val videoHandler: MBRewardVideoHandler,
                             private val showFailListener: Ref.ObjectRef<(() -> Unit)?>) : MintegralNetwork() {
            /**
             * This returns true even before show is called or after the ad has been shown.
             */
            override fun isAvailable(): Boolean {
                return true
            }

            override fun show(callback: (() -> Unit)?) {
                // The callback is stored for the listener's onShowFail before showing. A later call
                // replaces the earlier one.
                showFailListener.element = callback
                videoHandler.show()
            }
        }
    }
}
