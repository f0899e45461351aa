/*
 * Connects the Vungle SDK to the mediation layer. Attaching initializes Vungle with the app_id
 * parameter. Rewarded ads go through a loader that calls Vungle.loadAd and, on success, hands the
 * callback a play task that checks and plays the ad. Play events are forwarded to the same
 * RewardedCallback. The loader's rewardEarned flag, set by onAdRewarded, is read when the ad ends
 * to report the reward and trigger tracking. fetchAd does no fetching and completes with null.
 */
package com.adivery.sdk

import android.content.Context
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException
import org.json.JSONException
import org.json.JSONObject

class VungleAdapter : AdBase("VUNGLE", "com.vungle.warren.Vungle") {

    override fun onAttached() {
        // optString yields an empty string when app_id is absent; in that case Vungle is not
        // initialized and the consent update is skipped.
        val appId = params.optString("app_id")
        if (appId.isNotEmpty()) {
            Vungle.init(appId, application, VungleInitCallback())
            // With gdpr set, consent is recorded as opted out right after init is requested.
            if (gdpr) {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0")

                @Suppress("UNUSED_EXPRESSION")
                Vungle.getConsentStatus()
                @Suppress("UNUSED_EXPRESSION")
                Vungle.getConsentMessageVersion()
            }
        }
    }

    /**
     * The network id comes only from the network's placement_id parameter, and placementId is not
     * used. A missing key makes getString throw JSONException.
     */
    override fun resolveNetworkId(placementId: String, network: AdNetworks.Network): String =
            network.params.getString("placement_id")

    /**
     * Returns an already completed future holding null, so callers receive no ad response from
     * this adapter.
     */
    override fun fetchAd(context: Context, adivery: SdkCore, placementId: String,
                         placementType: String, response: AdNetworks.AdResponse?,
                         count: Int): AdFuture<AdNetworks.AdResponse?> =
        AdFuture.completedFuture(null)

    /**
     * Vungle's logging is not switched. Consent is handled in load under GDPR.
     */
    override fun setLoggingEnabled(loggingEnabled: Boolean) {}

    override fun createRewardedInterstitial(): RewardedLoaderBase = VungleLoader(this)

    class VungleLoader(private val adapter: VungleAdapter) : RewardedLoaderBase() {
        override fun load(context: Context, params: JSONObject, callback: RewardedCallback, dbId: Long?) {
            val placementId: String
            try {
                // A missing placement_id ends the load through onAdLoadFailed without calling
                // Vungle.
                placementId = params.getString("placement_id")
            } catch (e: JSONException) {
                callback.onAdLoadFailed("placement_id is invalid.")
                return
            }

            // The placement id is passed down to the play callback so the finished ad can be
            // matched to its placement through findPlacement.
            Vungle.loadAd(placementId, VungleLoadCallback(callback, this, adapter, placementId))
        }

        class VungleLoadCallback(private val callback: RewardedCallback,
                                 private val loader: VungleLoader,
                                 private val adapter: VungleAdapter,
                                 private val vunglePlacementId: String) : LoadAdCallback {
            override fun onAdLoad(id: String) {
                // The id reported by Vungle is the one the play task later checks and plays.
                callback.onAdLoaded(VunglePlayTask(id, callback, loader, adapter, vunglePlacementId))
            }

            override fun onError(id: String, exception: VungleException) {
                callback.onAdLoadFailed(exception.message ?: "Vungle load failed")
            }

            class VunglePlayTask(
                    private val id: String,
                    private val callback: RewardedCallback,
                    private val loader: VungleLoader,
                    private val adapter: VungleAdapter,
                    private val vunglePlacementId: String
            ) : AdNetworkBase() {

                override fun getName(): String = "VUNGLE"

                /**
                 * Availability is asked of Vungle on each call rather than cached.
                 */
                override fun isAvailable(): Boolean = Vungle.canPlayAd(id)

                override fun show(showFailed: (() -> Unit)?) {
                    // Checked again at show time. An ad that is no longer playable is reported
                    // through callback.onAdShowFailed.
                    if (Vungle.canPlayAd(id)) {
                        Vungle.playAd(id, null,
                                VunglePlayCallback(callback, loader, adapter, vunglePlacementId))
                    } else {
                        callback.onAdShowFailed("Vungle: ad is not ready")
                    }
                }

                class VunglePlayCallback(private val callback: RewardedCallback,
                                         private val loader: VungleLoader,
                                         private val adapter: VungleAdapter,
                                         private val vunglePlacementId: String) : PlayAdCallback {
                    override fun onAdStart(id: String) {
                    }

                    override fun onAdEnd(id: String, completed: Boolean, isCTAClicked: Boolean) {
                    }

                    /**
                     * The reward depends on the loader's rewardEarned flag, which only onAdRewarded
                     * sets. The "complete" tracking and the stream's reload happen only when that
                     * flag is set and the placement is found.
                     */
                    override fun onAdEnd(id: String) {
                        callback.onDismissed(loader.rewardEarned)
                        if (loader.rewardEarned) {
                            val adInfo = adapter.findPlacement(vunglePlacementId)
                            if (adInfo != null) {
                                adInfo.network.events.enqueueEvents("complete")
                                adInfo.stream.reload()
                            }
                        }
                    }

                    override fun onAdClick(id: String) {
                        callback.onAdClicked()
                    }

                    override fun onAdRewarded(id: String) {
                        // The flag lives on the loader, so every play callback that loader created
                        // shares it.
                        loader.rewardEarned = true
                    }

                    override fun onAdLeftApplication(id: String) {
                    }

                    override fun onError(id: String, exception: VungleException) {
                        callback.onAdShowFailed(exception.message ?: "Vungle show error")
                    }

                    override fun onAdViewed(id: String) {
                        // onAdViewed, not onAdStart, is what reports the ad as shown.
                        callback.onAdShown()
                    }
                }
            }
        }
    }

    class VungleInitCallback : InitCallback {
        override fun onSuccess() {
            AdiveryLogger.logDebug("vungle initialized")
        }

        /**
         * Init results are only logged; nothing else here reacts to them.
         */
        override fun onError(exception: VungleException) {
            AdiveryLogger.logDebugWithThrowable("vungle init failed", exception)
        }

        override fun onAutoCacheAdAvailable(placementId: String) {
        }

    }
}
