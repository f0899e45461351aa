/*
 * Wraps another InterstitialCallback so every event reaches it on the main thread. Each override
 * hops through runOnMainThread, which runs inline when already on the main thread and posts
 * otherwise. onAdLoaded first calls the base implementation on the calling thread, then forwards
 * the event.
 */
package com.adivery.sdk

class MainThreadAdCallback(val callback: InterstitialCallback) : InterstitialCallback() {
    override fun onAdClicked() = runOnMainThread { notifyClicked() }

    override fun onAdShown() = runOnMainThread { notifyShown() }

    override fun onAdClosed() = runOnMainThread { notifyClosed() }

    override fun onAdLoaded(loadedAd: AdNetworkBase) {
        super.onAdLoaded(loadedAd)
        runOnMainThread { notifyLoaded(loadedAd) }
    }

    override fun onAdLoadFailed(reason: String) {
        runOnMainThread { notifyLoadFailed(reason) }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread { notifyShowFailed(reason) }
    }

    private fun notifyClicked() {
        callback.onAdClicked()
    }

    private fun notifyShown() {
        callback.onAdShown()
    }

    private fun notifyClosed() {
        callback.onAdClosed()
    }

    private fun notifyLoaded(loadedAd: AdNetworkBase) {
        callback.onAdLoaded(loadedAd)
    }

    private fun notifyLoadFailed(reason: String) {
        callback.onAdLoadFailed(reason)
    }

    private fun notifyShowFailed(reason: String) {
        callback.onAdShowFailed(reason)
    }
}
