package com.adivery.sdk

/**
 * A listener that an app gives to the banner and native views.
 */
open class AdiveryAdListener {
    open fun onAdLoaded() {}
    open fun onAdShown() {}
    open fun onAdClicked() {}
    open fun onError(reason: String) {}
}
