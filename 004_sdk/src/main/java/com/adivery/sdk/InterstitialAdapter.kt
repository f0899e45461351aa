/*
 * Base callback with empty defaults, so subclasses override only the interstitial events they
 * need.
 */
package com.adivery.sdk

import com.adivery.sdk.DefaultAdiveryCallback as BaseAdListener

abstract class InterstitialAdapter : BaseAdListener() {
    open fun onClosed() {}
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShown() {}
    override fun onAdShowFailed(reason: String) {}
    override fun onAdClicked() {}
}
