/*
 * Connects Unity Ads as a mediation network for static interstitial and rewarded ads. load
 * initializes the SDK with game_id and registers a listener. loadAdWithCallback checks that a
 * placement is ready and hands back a ShowAction. A placement's callback is stored in callbacks
 * only when that action shows the ad. The listener then looks up the callback by placement id to
 * report shown, clicked, closed or failed, and drops it once the ad finishes. Events for
 * placements with no stored callback are ignored.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.os.Build
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.mediation.IUnityAdsExtendedListener
import com.unity3d.ads.metadata.MetaData
import org.json.JSONException
import org.json.JSONObject

class UnityAdsNetworkAdapter : NetworkAdapter("UNITYADS", "com.unity3d.ads.UnityAds") {
    // Callbacks of ads currently being shown, keyed by placement id
    private val callbacks = HashMap<String, AppOpenCallback>()

    override fun load() {
        val metaData = MetaData(application)
        // The consent value is written into Unity metadata and committed before initialize is
        // called.
        metaData.set("gdpr.consent", gdpr)
        metaData.commit()

        val gameId = params.optString("game_id")
        UnityAds.initialize(application, gameId, UnityInitListener())
        // This listener serves every placement, routing each event by placementId through the
        // callbacks map.
        UnityAds.addListener(
            object : IUnityAdsExtendedListener {
                override fun onUnityAdsStart(placementId: String) {
                    val callback = getCallback(placementId)
                    callback?.onAdShown()
                }

                override fun onUnityAdsFinish(placementId: String, result: UnityAds.FinishState) {
                    val callback = getCallback(placementId)
                    if (callback != null) {
                        // A completed view closes with a reward for rewarded callbacks and also
                        // queues a complete event for the placement.
                        if (UnityAds.FinishState.COMPLETED == result) {
                            if (callback is RewardedAdEventCallback) {
                                callback.onAdClosed(true)
                                findPlacement(placementId)?.network?.events?.enqueueEvents("complete")
                            } else if (callback is BaseAdCallback) {
                                callback.onAdClosed()
                            }
                        } else if (UnityAds.FinishState.ERROR == result) {
                            callback.onAdShowFailed("Internal error")
                        } else if (callback is BaseAdCallback) {
                            callback.onAdClosed()
                        } else if (callback is RewardedAdEventCallback) {
                            callback.onAdClosed(false)
                        }

                        // The callback is dropped after every finish result, so a later event for
                        // this placement finds no callback until the ad is shown again.
                        removeCallback(placementId)
                    }
                }

                override fun onUnityAdsError(error: UnityAds.UnityAdsError, message: String) {
                    AdLogger.error(String.format("UnityAds error with code %s. %s", error, message))
                }

                override fun onUnityAdsPlacementStateChanged(
                    placementId: String,
                    oldState: UnityAds.PlacementState,
                    newState: UnityAds.PlacementState
                ) {
                }

                override fun onUnityAdsReady(placementId: String) {
                }

                override fun onUnityAdsClick(placementId: String) {
                    val callback = getCallback(placementId)
                    callback?.onAdClicked()
                }
            }
        )
    }

    private fun getCallback(placementId: String): AppOpenCallback? {
        return if (callbacks.containsKey(placementId)) callbacks[placementId] else null
    }

    private fun storeCallback(placementId: String, callback: AppOpenCallback) {
        // A second show of the same placement before it finishes replaces the earlier callback.
        callbacks[placementId] = callback
    }

    private fun removeCallback(placementId: String) {
        callbacks.remove(placementId)
    }

    override fun setLoggingEnabled(loggingEnabled: Boolean) {
    }

    override fun createStaticInterstitial(): AdLoadHandler {
        return object : AdLoadHandler() {
            override fun loadAd(context: Context, params: JSONObject, callback: BaseAdCallback) {
                // Static interstitial and rewarded loads share loadAdWithCallback, which accepts
                // both callbacks as AppOpenCallback.
                loadAdWithCallback(context, params, callback)
            }
        }
    }

    override fun createRewardedInterstitial(): RewardedCreator {
        return object : RewardedCreator() {
            override fun loadAd(context: Context, params: JSONObject, callback: RewardedAdEventCallback) {
                loadAdWithCallback(context, params, callback)
            }
        }
    }

    override val isAvailable: Boolean get() {
        // Requires API level 19 or higher in addition to the base adapter's own check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && super.isAvailable
    }

    // Prefers the current foreground activity, falling back to the given context
    private fun resolveActivity(context: Context): Activity? {
        var activity: Activity? = adivery.activityCallbacks.getTopActivity()
        if (activity == null) {
            if (context is Activity) {
                activity = context
            } else {
                // With no tracked top activity and a non-Activity context, such as the application
                // context, there is no activity to show in, so show gives up.
                return null
            }
        }
        return activity
    }

    private fun loadAdWithCallback(context: Context, params: JSONObject, callback: AppOpenCallback) {
        val placementId: String

        try {
            // placementId is assigned in the try and the catch returns, so it is always set past
            // this block; a missing placement_id fails the load.
            params.getString("placement_id").also {
                placementId = it
            }
        } catch (error: JSONException) {
            AdLogger.error("UnityAdsAdapter: Failed to get placement_id from ad response params")
            callback.onAdLoadFailed("UnityAds: Failed to get placement_id from ad response params")
            return
        }

        // Readiness is checked now so the load fails at once when Unity has no ad, and again in
        // show because the ad may be gone by then.
        if (!UnityAds.isReady(placementId)) {
            callback.onAdLoadFailed("No Ad found to show")
            return
        }

        callback.onAdLoaded(object : ShowAction() {
            override fun show() {
                val activity = resolveActivity(context)
                if (activity == null) {
                    AdLogger.error("UnityAdapter: The provided context must be instance of activity")
                    return
                }

                if (UnityAds.isReady(placementId)) {
                    UnityAds.show(activity, placementId)
                    // The callback is stored only when the ad is shown, and storing it is what
                    // makes the listener deliver events for it.
                    storeCallback(placementId, callback)
                } else {
                    callback.onAdShowFailed("No Ad found to show")
                }
            }
        })
    }

    override fun fetchAd(context: Context, adivery: AdiverySdk, placementId: String, placementType: String): AdFuture<PlacementAdRequest.AdResponse?> {
        // Completes with null asynchronously; ads come through the static and rewarded creators
        // instead.
        return AdFuture.supplyAsync { emptyResult() }
    }

    override fun getNetworkPlacement(placementId: String, network: PlacementAdRequest.NetworkConfig): String {
        return network.network.getString("placement_id")
    }

    private class UnityInitListener : IUnityAdsInitializationListener {

        override fun onInitializationComplete() {
            AdLogger.info("UnityAds initialization completed.")
        }

        override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
            AdLogger.info(String.format("UnityAds initialization failed with code %s: %s", error, message))
        }
    }

    companion object {
        private fun emptyResult(): PlacementAdRequest.AdResponse? = null
    }
}
