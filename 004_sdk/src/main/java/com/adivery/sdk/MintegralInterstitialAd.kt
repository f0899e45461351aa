package com.adivery.sdk

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

class MintegralInterstitialAd(private val interstitial: MBNewInterstitialHandler) :
    InterstitialAdBase() {
    override fun showAd(showFailed: (() -> Unit)?) {
        interstitial.show()
    }

    /**
     * Always reports ready. showFailed is ignored, and show failures arrive through the listener's
     * onShowFail.
     */
    override fun isReady(): Boolean {
        return true
    }
}
