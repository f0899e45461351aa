/*
 * Maps AdMob native-ad listener events onto NativeAdEventCallback, prefixing failures with "AdMob:
 * ".
 */
package com.adivery.sdk

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

internal class NativeAdListener(private val nativeCallback: NativeAdEventCallback) : AdListener() {
    /**
     * An opened native ad is reported as a click.
     */
    override fun onAdOpened() {
        nativeCallback.onAdClicked()
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        nativeCallback.onAdLoadFailed("AdMob: " + loadAdError.message)
    }
}
