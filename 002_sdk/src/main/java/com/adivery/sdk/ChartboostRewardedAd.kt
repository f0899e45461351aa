package com.adivery.sdk

import com.chartboost.sdk.Chartboost

class ChartboostRewardedAd(private val location: String) : ChartboostNetwork() {
    override fun show(onShowFailed: (() -> Unit)?) {
        // Shows the video if one is still cached for location. Otherwise onShowFailed is called, if given.
        if (Chartboost.hasRewardedVideo(location)) {
            Chartboost.showRewardedVideo(location)
        } else {
            (onShowFailed ?: {})()
        }
    }

    override fun isAvailable(): Boolean =
        Chartboost.hasRewardedVideo(location)
}
