package com.adivery.sdk

import com.chartboost.sdk.Chartboost

internal class ChartboostRewardedAd(private val location: String) : ChartboostNetwork() {
    override fun onShowFailed(f: (() -> Unit)?) {
        // Shows the video if one is still cached for location. Otherwise f is called, if given.
        if (Chartboost.hasRewardedVideo(location)) {
            Chartboost.showRewardedVideo(location)
        } else {
            (f ?: {})()
        }
    }

    override val isAvailable: Boolean
        get() = Chartboost.hasRewardedVideo(location)
}
