/*
 * Adapts an AdMob NativeAd to the SDK's AdMobNativeAd and sends impressions to the event callback.
 */
package com.adivery.sdk

import com.adivery.sdk.networks.admob.AdMobNativeAd
import com.google.android.gms.ads.nativead.NativeAd

internal class NativeAdWrapper(
    private val nativeCallback: NativeAdEventCallback,
    nativeAd: NativeAd
) : AdMobNativeAd(nativeAd) {
    /**
     * Recording an impression is reported to the callback as the ad being shown.
     */
    override fun recordImpression() {
        nativeCallback.onAdShown()
    }
}
