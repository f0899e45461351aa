/*
 * Wraps banner callbacks from several ad networks so that each event is sent to analytics through
 * track and the app callbacks see one combined result. wrapCallback appends each wrapper to the
 * shared callbacks list, and that list order is the priority order between networks. Every wrapper
 * reads the loaded and failed flags of all the others. A failure reaches a delegate only once
 * every registered wrapper has failed. A load reaches a delegate when it is the first load, or
 * when its network was registered before the network that loaded first.
 */
package com.adivery.sdk

import android.view.View
import com.adivery.sdk.Analytics.track

class AnalyticsBannerCallbackRegistry {
    /**
     * Registration order matters because shouldDeliver walks this list from the front to rank
     * networks.
     */
    val callbacks = ArrayList<TrackedBannerCallback>()

    fun wrapCallback(callback: AdiveryBannerCallback, key: String): AdiveryBannerCallback {
        val trackedCallback = TrackedBannerCallback(callback, key)
        callbacks.add(trackedCallback)
        return trackedCallback
    }

    inner class TrackedBannerCallback(
        private val delegate: AdiveryBannerCallback,
        val network: String
    ) : AdiveryBannerCallback() {
        var loaded = false
        var failed = false

        override fun onAdClicked() {
            track(
                "Ad Clicked",
                mutableMapOf(
                    "Placement Type" to "Banner"
                )
            )
            delegate.onAdClicked()
        }

        override fun onAdLoadFailed(reason: String) {
            track(
                "Ad Load Failed",
                mutableMapOf(
                    "Placement Type" to "Banner",
                    "Ad Load Failed" to reason
                )
            )
            failed = true
            // The check runs over the whole list, including this wrapper that was just marked
            // failed. So with networks A and B, A failing alone forwards nothing, and B failing
            // afterwards forwards B's reason.
            if (callbacks.all { it.failed }) {
                delegate.onAdLoadFailed(reason)
            }
        }

        override fun onAdShowFailed(reason: String) {
            track(
                "Ad Shown Failed",
                mutableMapOf(
                    "Placement Type" to "Banner",
                    "Ad Shown Failed Reason" to reason
                )
            )
            failed = true
            if (callbacks.all { it.failed }) {
                delegate.onAdShowFailed(reason)
            }
        }

        override fun onAdLoaded(bannerView: View) {
            track(
                "Ad Loaded",
                mutableMapOf(
                    "Placement Type" to "Banner"
                )
            )
            // This lookup runs before this wrapper sets its own flag, so it finds a network that
            // loaded earlier. For example, with A and B registered in that order, B loads first
            // and gets null here, so it is delivered. A then loads, finds "B", and is also
            // delivered because A comes first in the list.
            val loadedNetwork = callbacks.firstOrNull { it.loaded }?.network
            loaded = true
            if (loadedNetwork == null) {
                delegate.onAdLoaded(bannerView)
                return
            }
            if (shouldDeliver(loadedNetwork)) {
                delegate.onAdLoaded(bannerView)
                return
            }
        }

        /**
         * Returns true when this callback's network was registered before [loadedNetwork]
         *
         * `network` is the name of callers network
         */
        fun shouldDeliver(loadedNetwork: String): Boolean {
            // The list is walked in registration order. Whichever of the two names appears first
            // decides the result. If this wrapper's network equals loadedNetwork, the first check
            // matches and the result is true. If neither name is found, the result is false.
            for (callback in callbacks) {
                if (callback.network == network) {
                    return true
                }
                if (callback.network == loadedNetwork) {
                    return false
                }
            }
            return false
        }
    }
}
