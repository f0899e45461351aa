/*
 * Wraps a loaded AdMob interstitial. The ad shows only when the loader's context is an Activity;
 * otherwise a show failure is reported to the loader's callback.
 */
package com.adivery.sdk

import android.app.Activity
import com.google.android.gms.ads.interstitial.InterstitialAd

class InterstitialAdShow(
    private val loader: AdMobInterstitialAdLoader,
    private val ad: InterstitialAd,
) : AdNetworkBase() {
    override fun show(showFailed: (() -> Unit)?) {
        if (loader.context is Activity)
            ad.show(loader.context)
        else{
            loader.callback.onAdShowFailed("Provided context must be instance on Activity")
        }
    }

    override fun isAvailable(): Boolean = true

    override fun getName(): String {
        return "ADMOB"
    }
}
