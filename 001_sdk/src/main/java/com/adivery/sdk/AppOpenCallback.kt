/*
 * Listener for app-open ads whose callbacks all default to doing nothing.
 */
package com.adivery.sdk

open class AppOpenCallback: AdEventListener()
{
    open fun onAdShown() {}

    open fun onAdClosed() {}

    override fun onAdLoadFailed(reason: String) {}

    override fun onAdClicked() {}

    override fun onAdShowFailed(reason: String) {}
}
