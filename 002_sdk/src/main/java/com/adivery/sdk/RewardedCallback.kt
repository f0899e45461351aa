/*
 * Every callback is a no-op by default. onDismissed tells whether the page reported a reward
 * before closing.
 */
package com.adivery.sdk

abstract class RewardedCallback : DefaultAdiveryCallback() {
    override fun onAdShown() { }

    override fun onAdLoadFailed(reason: String) { }

    override fun onAdShowFailed(reason: String) { }

    override fun onAdClicked() { }

    open fun onDismissed(isRewarded: Boolean) { }
}
