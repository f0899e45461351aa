/*
 * Every callback is a no-op by default. Subclasses override only what they need, including
 * onAdClosed.
 */
package com.adivery.sdk

abstract class InterstitialCallback : DefaultAdiveryCallback() {
    override fun onAdShown() { }

    override fun onAdLoadFailed(reason: String) { }

    override fun onAdShowFailed(reason: String) { }

    override fun onAdClicked() { }

    open fun onAdClosed() { }
}
