/*
 * Adapts AppLovin MAX rewarded ads to this SDK's network interface. onAttached builds and
 * initializes the AppLovin SDK from the sdk_key parameter, applies gdpr as user consent and stores
 * the result in appLovinInstance. The rewarded loader and setLoggingEnabled then use that
 * instance. createRewardedInterstitial returns a loader that makes a MaxRewardedAd for the
 * placement's ad_unit_id. It forwards AppLovin's listener events to the RewardedCallback and hands
 * back a showable wrapper once the ad loads. resolveNetworkId reads the same ad_unit_id, and
 * fetchAd completes at once with a null response.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import org.json.JSONObject

class AppLovinNetwork : AdBase("APPLOVIN", "com.applovin.sdk.AppLovinSdk") {
    lateinit var appLovinInstance: AppLovinSdk
    override fun setLoggingEnabled(loggingEnabled: Boolean) {
        if (::appLovinInstance.isInitialized) {
            appLovinInstance.settings.setVerboseLogging(loggingEnabled)
        }
    }

    override fun createRewardedInterstitial(): RewardedLoaderBase {
        return object : RewardedLoaderBase() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: RewardedCallback,
                dbId: Long?
            ) {
                val adUnit: String = params.optString("ad_unit_id") ?: return

                // MaxRewardedAd.getInstance needs an Activity; other contexts fail the load.
                if (context !is Activity) {
                    callback.onAdLoadFailed("AppLovin: Rewarded ads require passing an Activity as Context parameter.")
                    return
                }

                // Reads the lateinit appLovinInstance, so a load needs onAttached to have run with
                // a non-empty sdk_key first; otherwise Kotlin throws on the access.
                val adInstance: MaxRewardedAd =
                    MaxRewardedAd.getInstance(adUnit, appLovinInstance, context)

                // The listener is attached before loadAd, so every event, including onAdLoaded,
                // reaches it.
                adInstance.setListener(object : MaxRewardedAdListener {
                    // Set by onUserRewarded and read when the ad is hidden, so it stays false
                    // if no reward arrived first.
                    var rewarded: Boolean = false

                    override fun onAdLoaded(maxAd: MaxAd?) {
                        // The returned wrapper checks isReady both to report availability and
                        // before showing, so show does nothing once the ad is no longer ready.
                        callback.onAdLoaded(object : AdNetworkBase() {
                            override fun getName(): String = "APPLOVIN"

                            override fun isAvailable(): Boolean = adInstance.isReady

                            override fun show(callback: (() -> Unit)?) {
                                if (adInstance.isReady) {
                                    adInstance.showAd()
                                }
                            }
                        })
                    }

                    override fun onAdLoadFailed(adUnitId: String?, errCode: Int) {
                        // Only the numeric code is passed on; for example, code -1 becomes
                        // "AppLovin load failed: -1".
                        callback.onAdLoadFailed(
                            ("AppLovin load failed: "
                                    + errCode)
                        )
                    }

                    override fun onAdDisplayed(maxAd: MaxAd?) {
                        callback.onAdShown()
                    }

                    override fun onAdHidden(maxAd: MaxAd?) {
                        // Reports whether onUserRewarded fired before the ad was closed.
                        callback.onDismissed(rewarded)
                    }

                    override fun onAdClicked(maxAd: MaxAd?) {
                        callback.onAdClicked()
                    }

                    override fun onAdDisplayFailed(maxAd: MaxAd?, errCode: Int) {
                        callback.onAdShowFailed(
                            ("AppLovin show failed: "
                                    + errCode)
                        )
                    }

                    // Video start and completion are not forwarded; the reward is signalled only
                    // through onUserRewarded.
                    override fun onRewardedVideoStarted(maxAd: MaxAd?) {
                    }

                    override fun onRewardedVideoCompleted(maxAd: MaxAd?) {
                    }

                    override fun onUserRewarded(maxAd: MaxAd?, maxReward: MaxReward?) {
                        // Finds the placement for this ad unit and queues a "complete" event on
                        // its network's events; the null-checking calls skip the enqueue if the
                        // placement, network or events is missing.
                        val placement = findPlacement(adUnit)

                        val adNetwork = placement?.network

                        adNetwork?.events?.enqueueEvents("complete")

                        rewarded = true
                    }
                })

                adInstance.loadAd()
            }
        }
    }

    override fun fetchAd(
        context: Context,
        adivery: SdkCore,
        placementId: String,
        placementType: String,
        response: AdNetworks.AdResponse?,
        count: Int
    ): AdFuture<AdNetworks.AdResponse?> {
        // No fetch request is made for this network; callers get an already completed future
        // holding null.
        return AdFuture.completedFuture(null)
    }

    override fun resolveNetworkId(placementId: String, network: AdNetworks.Network): String {
        // getString throws a JSONException when ad_unit_id is absent, unlike the optString reads
        // in this class.
        return network.params.getString("ad_unit_id")
    }

    override fun onAttached() {
        val sdkKey: String = params.optString("sdk_key", "")

        // Without sdk_key, appLovinInstance stays uninitialized; setLoggingEnabled checks
        // isInitialized for this case.
        if (sdkKey.isEmpty()) {
            return
        }

        val sdk = AppLovinSdk.getInstance(
            sdkKey,
            AppLovinSdkSettings(adivery.application),
            adivery.application
        )

        // Set on the instance before it is stored or initialized.
        sdk.setMediationProvider("max")

        appLovinInstance = sdk

        // Consent is applied before initializeSdk, so it is in place when the SDK starts.
        AppLovinPrivacySettings.setHasUserConsent(gdpr, adivery.application)
        appLovinInstance.initializeSdk()
    }
}
