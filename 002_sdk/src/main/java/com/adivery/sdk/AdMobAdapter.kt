/*
 * Adapts Google Mobile Ads to the SDK's AdBase contract by supplying banner, interstitial, native
 * and rewarded loaders. Each loader reads "ad_unit_id" from the network params JSON and reports a
 * missing id through its callback. It then starts an AdMob request whose listener forwards load,
 * failure and click events to the SDK callback. Loaders also receive an onAdLoadedOrFailed hook
 * that runs once AdMob reports either outcome. prepare gates readiness on the IP verification
 * check, and onAttached starts MobileAds with the host application.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.util.Log
import com.adivery.sdk.networks.admob.AdMobNativeAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import org.json.JSONException
import org.json.JSONObject

class AdMobAdapter : AdBase("ADMOB", "com.google.android.gms.ads.MobileAds") {

    override fun setLoggingEnabled(loggingEnabled: Boolean) {
    }

    override fun onAttached() {
        AdiveryLogger.logDebug("Admob initialize called")
        // The completion listener only logs the initialization status it receives.
        MobileAds.initialize(application) { Log.i("AdMobAdapter.class", "Admob initialized: " + it) }
    }

    override fun fetchAd(context: Context, adivery: SdkCore, placementId: String, placementType: String, response: AdNetworks.AdResponse?, count: Int): AdFuture<AdNetworks.AdResponse?> {
        // Returns a future that completes with null; AdMob requests are made by the loaders below,
        // not here.
        return AdFuture.supplyAsync { null }
    }

    override fun resolveNetworkId(placementId: String, network: AdNetworks.Network): String {
        AdiveryLogger.logInfo("getPlacementId: ${network.params}")
        // Unlike the loaders, this getString is not wrapped, so a missing "ad_unit_id" throws
        // JSONException to the caller.
        return network.params.getString("ad_unit_id")
    }

    override fun createBanner(bannerSize: BannerSize, onAdLoadedOrFailed: VoidFunction): BannerProviderBase = newBannerAd(bannerSize, onAdLoadedOrFailed)

    override fun createStaticInterstitial(): InterstitialLoaderBase {
        return object : InterstitialLoaderBase() {
            override fun load(context: Context, params: JSONObject, callback: InterstitialCallback, dbId: Long?) {
                val unitId: String = try {
                    params.getString("ad_unit_id")
                } catch (e: JSONException) {
                    callback.onAdLoadFailed("Admob: ad_unit_id is invalid.")
                    return
                }

                // Prefers the activity tracked by the lifecycle callbacks. Only when that is null
                // is the passed context used, and only if it is itself an Activity; with neither,
                // the load fails with the message below.
                val activity = adivery.lifecycleCallbacks.getTopActivity() ?: if (context is Activity) context else null
                if (activity != null) {
                    AdMobInterstitialAdLoader(activity, unitId, callback).load()
                } else {
                    callback.onAdLoadFailed("Provided context must be instance of Activity")
                }
            }
        }
    }

    override fun createNative(onAdLoadedOrFailed: VoidFunction) = object : NativeAdLoaderBase() {
        override fun load(context: Context, params: JSONObject, callback: AdiveryNativeCallback, dbId: Long?) {
            // The Activity check comes before the params lookup, so a non-Activity context yields
            // this message even when "ad_unit_id" is also missing.
            if (context !is Activity) {
                AdiveryLogger.logDebug("AdmobAdapter: Native ads require passing activity as Context parameter")
                callback.onAdLoadFailed("AdMob: Native ads require passing activity as Context parameter")
                return
            }

            loadNativeAd(context, params, callback, onAdLoadedOrFailed)
        }
    }

    private fun loadNativeAd(context: Context, params: JSONObject, callback: AdiveryNativeCallback, onAdLoadedOrFailed: VoidFunction) {
        val unitId = try {
            params.getString("ad_unit_id")
        } catch (e: JSONException) {
            callback.onAdLoadFailed("AdMob: ad_unit_id is invalid.")
            return
        }
        // The native ad is delivered through forNativeAd, not through the listener: the callback
        // gets an AdMobNativeAd whose recordImpression reports onAdShown, while the listener's
        // onAdLoaded only runs the hook.
        val adLoader = AdLoader.Builder(context, unitId)
            .forNativeAd { nativeAd ->
                callback.onAdLoaded(object : AdMobNativeAd(nativeAd) {
                    override fun recordImpression() {
                        callback.onAdShown()
                    }
                })
            }
            .withAdListener(AdMobNativeListener(callback, onAdLoadedOrFailed))
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    override fun createRewardedInterstitial(): RewardedLoaderBase {
        AdiveryLogger.logDebug("Admob createRewarded called")
        return AdMobRewardedAd()
    }

    /**
     * Ready only when the ip-status check reports the device verified.
     */
    override fun prepare(): AdFuture<Boolean> = AdRequestManager.fetchIpVerificationAsync().thenApplyAsync { it.verified }

    /**
     * createBanner goes through this method; each call makes a new AdMobBannerAd holding the size
     * and the hook.
     */
    fun newBannerAd(bannerSize: BannerSize, onAdLoadedOrFailed: VoidFunction): BannerProviderBase = AdMobBannerAd(bannerSize, onAdLoadedOrFailed)

    private class AdMobNativeListener(private val callback: AdiveryNativeCallback, private val onAdLoadedOrFailed: VoidFunction) : AdListener() {
        // AdMob's open event is reported to the SDK as a click.
        override fun onAdOpened() {
            callback.onAdClicked()
        }

        override fun onAdLoaded() {
            onAdLoadedOrFailed()
        }

        // Runs the hook first, then reports the failure with AdMob's message prefixed by "AdMob:
        // ".
        override fun onAdFailedToLoad(error: LoadAdError) {
            onAdLoadedOrFailed()
            callback.onAdLoadFailed("AdMob: " + error.message)
        }
    }

    private class AdMobRewardedAd : RewardedLoaderBase() {

        /**
         * Checks in the same order as the native loader: the Activity first, then the unit id,
         * then both are handed to an AdMobRewardedAdLoader.
         */
        override fun load(context: Context, params: JSONObject, callback: RewardedCallback, dbId: Long?) {
            if (context !is Activity) {
                AdiveryLogger.logDebug("AdMobAdapter: Rewarded ads require passing an Activity as Context parameter")
                callback.onAdLoadFailed("AdMob: Rewarded ads require passing an Activity as Context parameter.")
                return
            }
            val unitId: String = try {
                params.getString("ad_unit_id")
            } catch (e: JSONException) {
                callback.onAdLoadFailed("Admob: ad_unit_id is invalid.")
                return
            }

            AdMobRewardedAdLoader(context, unitId, callback).load()
        }
    }

    private class AdMobBannerAd(private val bannerSize: BannerSize, private val onAdLoadedOrFailed: VoidFunction) : BannerProviderBase() {
        override fun load(context: Context, params: JSONObject, callback: AdiveryBannerCallback, dbId: Long?) {
            val unitId = try {
                params.getString("ad_unit_id")
            } catch (e: JSONException) {
                callback.onAdLoadFailed("AdMob: ad_unit_id is invalid.")
                return
            }

            // A new AdView is created on every load; its size comes from toAdSize, and the
            // listener is attached before loadAd so the first event reaches it.
            val adView = AdView(context)
            adView.setAdSize(bannerSize.toAdSize())
            adView.adUnitId = unitId
            val adRequest = AdRequest.Builder().build()
            adView.adListener = AdMobBannerListener(callback, onAdLoadedOrFailed, adView)
            adView.loadAd(adRequest)
        }

        /**
         * Keeps the AdView so that a successful load can pass that same view to the callback.
         */
        private class AdMobBannerListener(private val callback: AdiveryBannerCallback, private val onAdLoadedOrFailed: VoidFunction, private val adView: AdView) : AdListener() {
            override
            fun onAdFailedToLoad(loadAdError: LoadAdError) {
                AdiveryLogger.logDebug(String.format("AdMobAdapter Ads: AdListener.onAdFailedToLoad %s", loadAdError.message))
                callback.onAdLoadFailed("AdMob: " + loadAdError.message)
                onAdLoadedOrFailed()
            }

            /**
             * The hook runs before the view is handed to the callback, whereas the failure path
             * tells the callback first.
             */
            override fun onAdLoaded() {
                onAdLoadedOrFailed()
                callback.onAdLoaded(adView)
            }

            override fun onAdClicked() {
                callback.onAdClicked()
            }

            /**
             * Both onAdClicked and onAdOpened map to the SDK's click callback.
             */
            override fun onAdOpened() {
                callback.onAdClicked()
            }
        }
    }


}

/**
 * The Google Mobile Ads size of a banner size.
 */
fun BannerSize.toAdSize(): AdSize = when (this) {
    // The when has no else branch, so every BannerSize case needs a mapping here or the expression
    // does not compile.
    BannerSize.BANNER -> AdSize.BANNER
    BannerSize.LARGE_BANNER -> AdSize.LARGE_BANNER
    BannerSize.MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
    BannerSize.SMART_BANNER -> AdSize.SMART_BANNER
}
