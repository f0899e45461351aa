/*
 * Forwards AdMob interstitial events to a BaseAdCallback. On either a load or a load failure it
 * cancels the provider's pending timeout runnable on the shared handler. A successful load hands
 * back an InterstitialShower for later display.
 */
package com.adivery.sdk

import android.os.Handler
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError

internal class InterstitialAdListener(
    private val callback: BaseAdCallback,
    private val handler: Handler,
    private val timeOut: Runnable,
    private val interstitialAd: InterstitialAd
) : AdListener() {

    override fun onAdLoaded() {
        // Cancelling the timeout first stops the 10-second runnable from reporting a failure after
        // a successful load.
        handler.removeCallbacks(timeOut)
        callback.onAdLoaded(InterstitialShower(interstitialAd))
    }

    override fun onAdClicked() {
        callback.onAdClicked()
    }

    override fun onAdOpened() {
        callback.onAdShown()
    }

    override fun onAdClosed() {
        callback.onAdClosed()
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // Cancelling here means the callback gets only this failure, not a second "time out"
        // failure.
        handler.removeCallbacks(timeOut)
        AdLogger.debug(
            String.format(
                "AdMobAdapter: AdListener.onAdFailedToLoad %s",
                loadAdError.message
            )
        )
        callback.onAdLoadFailed("AdMob: " + loadAdError.message)
    }

}
