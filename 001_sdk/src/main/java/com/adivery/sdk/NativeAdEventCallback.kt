package com.adivery.sdk

/**
 * Callback for receiving native ads events
 */
abstract class NativeAdEventCallback: AdEventListener() {
    /**
     * On native ad loaded
     */
    open fun onAdLoaded(ad: NativeAd) {

    }

    /**
     * On native ad failed with error reason
     */
    override fun onAdLoadFailed(reason: String) {

    }

    /**
     * ON Ad shown
     */
    open fun onAdShown() {

    }

    /**
     * ON Ad click
     */
    override fun onAdClicked() {

    }

    /**
     * ON AD *failed to show with error* reason
     */
    override fun onAdShowFailed(reason: String) {

    }
}
