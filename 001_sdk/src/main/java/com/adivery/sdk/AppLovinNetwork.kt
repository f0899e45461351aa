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

internal class AppLovinNetwork : NetworkAdapter("APPLOVIN", "com.applovin.sdk.AppLovinSdk") {
    lateinit var appLovinInstance: AppLovinSdk
    override fun setGdprConsent(gdpr: Boolean) {
        if (::appLovinInstance.isInitialized) {
            appLovinInstance.settings.setVerboseLogging(true)
        }
    }

    override fun createRewardedInterstitial(): BaseAdLoader {
        return object : BaseAdLoader() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: RewardedAdCallback2
            ) {
                val adUnit: String = params.optString("ad_unit_id") ?: return

                // MaxRewardedAd.getInstance needs an Activity; other contexts return without any
                // callback.
                if (context !is Activity) return

                val adInstance: MaxRewardedAd =
                    MaxRewardedAd.getInstance(adUnit, appLovinInstance, context)

                adInstance.setListener(object : MaxRewardedAdListener {
                    // Set by onUserRewarded and read when the video completes, so it stays false
                    // if no reward arrived first.
                    var rewarded: Boolean = false

                    override fun onAdLoaded(maxAd: MaxAd?) {
                        callback.onAdLoaded(object : LoadedAd() {
                            override fun show() {
                                // If the ad is not ready, show() does nothing and no callback
                                // fires.
                                if (adInstance.isReady) {
                                    adInstance.showAd()
                                }
                            }
                        })
                    }

                    override fun onAdLoadFailed(s: String?, errCode: Int) {
                        callback.onAdLoadFailed(
                            ("AppLovin load failed: "
                                    + errCode)
                        )
                    }

                    override fun onAdDisplayed(maxAd: MaxAd?) {
                        callback.onAdShown()
                    }

                    override fun onAdHidden(maxAd: MaxAd?) {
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

                    override fun onRewardedVideoStarted(maxAd: MaxAd?) {
                    }

                    override fun onRewardedVideoCompleted(maxAd: MaxAd?) {
                        callback.onAdRewarded(rewarded)
                    }

                    override fun onUserRewarded(maxAd: MaxAd?, maxReward: MaxReward?) {
                        // The "complete" event is queued only when this ad unit maps to a
                        // placement that has a network config.
                        val placement: BannerPlacement? = findPlacement(adUnit)

                        val adNetwork: NetworkConfig? = placement?.getNetwork()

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
        adivery: AdiverySdk,
        placementId: String,
        placementType: String
    ): AsyncResult<AdResponse?> {
        // This network has no server fetch step; the result always completes with null.
        return AsyncResult.supplyAsync { null }
    }

    override fun getNetworkPlacement(placementId: String, network: NetworkConfig): String {
        // getString throws JSONException when ad_unit_id is absent.
        return network.params.getString("ad_unit_id")
    }

    override fun load() {
        val sdkKey: String = params.optString("sdk_key", "")

        // Without sdk_key, appLovinInstance stays uninitialized; setGdprConsent checks
        // isInitialized for this case.
        if (sdkKey.isEmpty()) {
            return
        }

        val sdk = AppLovinSdk.getInstance(
            sdkKey,
            AppLovinSdkSettings(adivery.application),
            adivery.application
        )

        // The mediation provider and consent are set before initializeSdk runs.
        sdk.setMediationProvider("max")

        appLovinInstance = sdk

        AppLovinPrivacySettings.setHasUserConsent(gdpr, adivery.application)
        appLovinInstance.initializeSdk()
    }
}
