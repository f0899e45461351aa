/*
 * Shows a loaded AdMob InterstitialAd as the SDK's ShowAction.
 */
package com.adivery.sdk

import com.google.android.gms.ads.InterstitialAd

internal class InterstitialShower(private val interstitialAd: InterstitialAd) : ShowAction() {
    override fun show() {
        interstitialAd.show()
    }

}
