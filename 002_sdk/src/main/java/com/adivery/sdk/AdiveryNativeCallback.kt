/*
 * A native-ad callback whose hooks all default to doing nothing, so subclasses override only what
 * they need.
 */
package com.adivery.sdk

abstract class AdiveryNativeCallback : AdiveryCallback() {
    open fun onAdLoaded(ad: NativeAd) {}

    open fun onAdShown() {}

    override fun onAdLoadFailed(reason: String) {}

    override fun onAdClicked() {}

    override fun onAdShowFailed(reason: String) {}
}
