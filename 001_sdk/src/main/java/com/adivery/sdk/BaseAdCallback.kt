/*
 * Gives AppOpenCallback no-op handlers so that subclasses override only what they need.
 */
package com.adivery.sdk

abstract class BaseAdCallback : AppOpenCallback() {
    override fun onAdLoadFailed(reason: String) {}

    override fun onAdShown() {}

    override fun onAdShowFailed(reason: String) {}

    override fun onAdClicked() {}

    override fun onAdClosed() {
    }
}
