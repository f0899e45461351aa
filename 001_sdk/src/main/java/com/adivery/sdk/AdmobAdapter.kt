/*
 * Connects AdMob to the SDK's NetworkAdapter contract. It initializes MobileAds, reads the ad unit
 * id from each network config, and hands out one loader object per ad format: banner, rewarded,
 * static interstitial and native. Banner, rewarded and native loaders share one rule: an
 * ad_unit_id that fails to parse fails the callback before any AdMob request is made. Native
 * loading runs through the inner NativeAdLoader, which checks the context and then calls the
 * adapter's loadNativeAd.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import org.json.JSONException
import org.json.JSONObject
import com.adivery.sdk.PlacementAdRequest.NetworkConfig

internal class AdmobAdapter : NetworkAdapter("ADMOB", "com.google.android.gms.ads.MobileAds") {

    override fun setLoggingEnabled(loggingEnabled: Boolean) {
        // No need to handle
    }

    override fun load() {
        // Unlike the getString lookups elsewhere in the adapter, optString does not throw when
        // app_id is absent from params.
        MobileAds.initialize(application, params.optString("app_id"))
    }

    override fun getNetworkPlacement(placementId: String, network: NetworkConfig): String {
        // Unlike the loaders, this lookup does not catch JSONException, so a config without
        // ad_unit_id throws to the caller.
        return network.network.getString("ad_unit_id")
    }

    override fun createBanner(bannerSize: BannerSize): BannerCreator {
        return newBannerAd(bannerSize)
    }

    fun newBannerAd(bannerSize: BannerSize): BannerCreator {
        return BannerAdProvider(bannerSize)
    }

    override fun createRewardedInterstitial(): RewardedCreator
        = RewardedAdProvider(this)

    override fun createStaticInterstitial(): AdLoadHandler {
        return InterstitialAdProvider()
    }

    override fun createNative(): NativeAdLoadHandler {
        return NativeAdLoader()
    }

    override fun fetchAd(
        context: Context,
        adivery: AdiverySdk,
        placementId: String,
        placementType: String
    ): AdFuture<PlacementAdRequest.AdResponse?> {
        return AdFuture.supplyAsync { null }
    }

    fun loadNativeAd(ctx: Context, network: JSONObject, callback: NativeAdEventCallback) {
        var unitId: String
        try {
            unitId = network.getString("ad_unit_id")
        } catch (e: JSONException) {
            callback.onAdLoadFailed("AdMob: ad_unit_id is invalid.")
            return
        }

        // The loaded ad is wrapped together with the same callback, so impressions report through
        // it. Clicks and load failures arrive through the NativeAdListener attached below.
        var builder = AdLoader.Builder(ctx, unitId).forNativeAd {
            callback.onAdLoaded(NativeAdWrapper(callback, it))
        }
        builder.withAdListener(NativeAdListener(callback))
        builder.build().loadAd(AdRequest.Builder().build())
    }

    /**
     * Declared inner so that loadAd can reach the enclosing adapter's loadNativeAd.
     */
    internal inner class NativeAdLoader : NativeAdLoadHandler() {
        override fun loadAd(
            context: Context,
            params: JSONObject,
            nativeAdCallback: NativeAdEventCallback
        ) {
            // A non-Activity context is logged and failed before any unit id lookup or request.
            if (context !is Activity) {
                AdLogger.debug("AdmobAdapter: Native ads require passing activity as Context parameter")
                nativeAdCallback.onAdLoadFailed("AdMob: Native ads require passing activity as Context parameter")
                return
            }
            this@AdmobAdapter.loadNativeAd(context, params, nativeAdCallback)
        }

    }
}
