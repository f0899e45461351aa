/*
 * A banner callback with a View-based onAdLoaded; each hook here does nothing unless overridden.
 */
package com.adivery.sdk

import android.view.View

abstract class AdiveryBannerCallback : AdiveryCallback() {

    open fun onAdLoaded(adView: View) {}

    override fun onAdLoadFailed(reason: String) {}

    override fun onAdShowFailed(reason: String) {}

    override fun onAdClicked() {}
}
