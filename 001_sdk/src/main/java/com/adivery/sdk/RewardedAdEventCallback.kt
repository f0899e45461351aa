package com.adivery.sdk

/**
 * Every event defaults to an empty body, so subclasses override only what they need.
 */
abstract class RewardedAdEventCallback : AppOpenCallback() {
    /**
     * on ad loaded failed
     */
    override fun onAdLoadFailed(reason: String) {

    }

    /**
     * on ad shown
     */
    override fun onAdShown() {

    }

    /**
     * on ad showed failed
     */
    override fun onAdShowFailed(reason: String) {

    }

    /**
     * on ad clicked
     */
    override fun onAdClicked() {

    }

    /**
     * on ad closed, with whether the user earned the reward
     */
    open fun onAdClosed(isRewarded: Boolean) {

    }
}
