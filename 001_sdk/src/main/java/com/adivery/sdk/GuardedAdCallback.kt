/*
 * Gates a rewarded callback on the loader handle's isRunning flag, so events that arrive after the
 * loader has stopped are dropped. A successful load is first forwarded to the wrapped callback and
 * then reported to the handle with notifySuccess. A failed load never reaches the wrapped callback
 * and goes only to the handle.
 */
package com.adivery.sdk

// Forwards events only while the loader is still running; load failures go to the loader.
internal class GuardedAdCallback(
    private val adLoader: AdLoaderHandle,
    private val callback: RewardedAdEventCallback
) : RewardedAdEventCallback() {
    override fun onAdLoaded(ad: ShowAction) {
        if (adLoader.isRunning) {
            callback.onAdLoaded(ad)
            // Runs after the wrapped callback has received the ad, so the handle learns of success
            // only once the app holds the ad.
            adLoader.notifySuccess()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        if (adLoader.isRunning) {
            adLoader.notifyFailure(reason)
        }
    }

    override fun onAdShown() {
        if (adLoader.isRunning) {
            callback.onAdShown()
        }
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isRunning) {
            callback.onAdShowFailed(reason)
        }
    }

    override fun onAdClicked() {
        if (adLoader.isRunning) {
            callback.onAdClicked()
        }
    }

    override fun onAdClosed(isRewarded: Boolean) {
        if (adLoader.isRunning) {
            callback.onAdClosed(isRewarded)
        }
    }
}
