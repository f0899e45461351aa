/*
 * Supplies no-op handlers for load failure, shown, show failure and click; subclasses override
 * only what they use.
 */
package com.adivery.sdk

open class DefaultAdiveryCallback : AdiveryCallback() {
    override fun onAdLoadFailed(errorMessage: String) {
        // Do nothing
    }

    open fun onAdShown() {
        // Do nothing
    }

    override fun onAdShowFailed(errorMessage: String) {}

    override fun onAdClicked() {
        // Do nothing
    }

}
