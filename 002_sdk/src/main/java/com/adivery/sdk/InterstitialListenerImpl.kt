/*
 * Translates IronSource interstitial events into InterstitialCallback calls, one listener method
 * per event. The adapter is kept only so that it can be wrapped in the ad object handed over on
 * load. A null IronSource error falls back to a fixed message.
 */
package com.adivery.sdk

import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener

class InterstitialListenerImpl(private val callback: InterstitialCallback, private val adapter: IronSourceAdapter) : InterstitialListener {

    /**
     * Opening is not forwarded, because the shown event reaches the callback from
     * onInterstitialAdShowSucceeded instead.
     */
    override fun onInterstitialAdOpened() {
    }

    /**
     * Closing the ad is reported through callback.onAdClosed().
     */
    override fun onInterstitialAdClosed() {
        callback.onAdClosed()
    }

    override fun onInterstitialAdShowFailed(error: IronSourceError?) {
        callback.onAdShowFailed(error?.errorMessage ?: "Internal error")
    }

    override fun onInterstitialAdClicked() {
        callback.onAdClicked()
    }

    /**
     * Each ready event wraps the adapter in a new IronSourceInterstitialAd.
     */
    override fun onInterstitialAdReady() {
        callback.onAdLoaded(IronSourceInterstitialAd(adapter))
    }

    override fun onInterstitialAdLoadFailed(error: IronSourceError?) {
        callback.onAdLoadFailed(error?.errorMessage ?: "No ad available at the moment")
    }

    override fun onInterstitialAdShowSucceeded() {
        callback.onAdShown()
    }

}
