/*
 * Exposes IronSource's rewarded video as an AdNetworkBase, and show results arrive through
 * RewardedListenerImpl rather than onShowFailed.
 */
package com.adivery.sdk

import com.ironsource.mediationsdk.IronSource

class IronSourceRewardedAd(private val adapter: IronSourceAdapter) : AdNetworkBase() {

    override fun getName(): String = adapter.key

    override fun isAvailable(): Boolean =
        IronSource.isRewardedVideoAvailable()

    override fun show(onShowFailed: (() -> Unit)?) {
        IronSource.showRewardedVideo()
    }
}
