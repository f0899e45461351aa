/*
 * Banner callback base whose view-load, failure and click events are no-ops, so subclasses
 * override only what they need.
 */
package com.adivery.sdk

import android.view.View

abstract class BannerAdCallback : AdEventListener() {
    open fun onAdViewLoaded(adView: View) {}

    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShowFailed(reason: String) {}
    override fun onAdClicked() {}
}
