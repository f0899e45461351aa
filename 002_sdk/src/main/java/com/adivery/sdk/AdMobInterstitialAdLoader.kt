/*
 * Loads one AdMob interstitial for an ad unit and relays AdMob callbacks to an
 * InterstitialCallback. load builds a plain AdRequest. On success it attaches contentCallback to
 * the ad and then hands an InterstitialAdShow, wrapping this loader and the ad, to onAdLoaded, so
 * show-time events reach the same callback. Load failures go to onAdLoadFailed with the AdMob
 * message.
 */
package com.adivery.sdk

import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdMobInterstitialAdLoader(
    val context: Context,
    private val adUnit: String,
    val callback: InterstitialCallback
) {
    val contentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            callback.onAdClosed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when fullscreen content failed to show.
            callback.onAdShowFailed(adError.message)
        }

        override fun onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
        }

        // onAdShown is reported on the recorded impression, not in onAdShowedFullScreenContent,
        // which does nothing.
        override fun onAdImpression() {
            // Called when an impression is recorded for an ad.
            callback.onAdShown()
        }

        override fun onAdClicked() {
            // Called when ad is clicked.
            callback.onAdClicked()
        }
    }

    fun load() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(context,adUnit, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Handle the error
                    callback.onAdLoadFailed(adError.message)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The callback is set before onAdLoaded, so a show started from that callback
                    // already reports its events.
                    interstitialAd.fullScreenContentCallback = contentCallback
                    callback.onAdLoaded(InterstitialAdShow(this@AdMobInterstitialAdLoader, interstitialAd))
                }
            })
    }
}
