/*
 * Wraps a loaded Mintegral interstitial handler. show forwards to the handler without using
 * showFailed, and isAvailable always reports true.
 */
package com.adivery.sdk

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.adivery.sdk.AdNetworkBase as InterstitialAdBase

class MintegralInterstitialAd(private val interstitial: MBNewInterstitialHandler) :
    InterstitialAdBase() {
    override fun show(showFailed: (() -> Unit)?) {
        interstitial.show()
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun getName(): String = "MINTEGRAL"
}
