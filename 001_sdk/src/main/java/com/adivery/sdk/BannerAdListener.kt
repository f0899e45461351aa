/*
 * Translates AdMob banner events into BannerAdCallback calls. Failure messages are prefixed with
 * "AdMob: ", and a load hands the caller the AdView itself.
 */
package com.adivery.sdk

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

internal class BannerAdListener(
    private val callback: BannerAdCallback,
    private val adView: AdView
) : AdListener() {

    override fun onAdLoaded() {
        // Passes the same AdView this listener was built with, so the caller receives the view to
        // place on screen.
        callback.onAdViewLoaded(adView)
    }

    override fun onAdClicked() {
        callback.onAdClicked()
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        AdLogger.debug(
            String.format(
                "AdMobAdapter: AdListener.onAdFailedToLoad %s",
                loadAdError.message
            )
        )
        callback.onAdLoadFailed("AdMob: " + loadAdError.message)
    }

    override fun onAdOpened() {
        // An opened ad is reported as a click, the same as onAdClicked.
        callback.onAdClicked()
    }

}
