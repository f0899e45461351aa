/*
 * Exposes IronSource's single interstitial as an AdNetworkBase, and show failures arrive through
 * InterstitialListenerImpl rather than onShowFailed.
 */
package com.adivery.sdk

import com.ironsource.mediationsdk.IronSource

class IronSourceInterstitialAd(private val adapter: IronSourceAdapter) : AdNetworkBase() {

    override fun getName(): String = adapter.key

    override fun isAvailable(): Boolean =
        IronSource.isInterstitialReady()

    override fun show(onShowFailed: (() -> Unit)?) {
        IronSource.showInterstitial()
    }
}
