/*
 * Wraps each network's native ad callback so that every event is tracked under the "Native"
 * placement type before it is forwarded to one delegate. All wrappers share the registry's list,
 * and the order of wrapCallback calls sets network preference. A load or show failure reaches the
 * delegate only after every registered wrapper has failed. A load reaches the delegate when it is
 * the first one, or when it comes from a network registered ahead of the network that loaded
 * earlier.
 */
package com.adivery.sdk

class AnalyticsNativeCallbackRegistry {
    /**
     * Wrappers in registration order; onAdLoaded and isPreferred use this order to rank networks,
     * and the failure checks scan the whole list.
     */
    val callbacks = arrayListOf<NetworkCallback>()

    fun wrapCallback(callback: AdiveryNativeCallback, key: String): AdiveryNativeCallback {
        val networkCallback = NetworkCallback(callback, key)
        callbacks.add(networkCallback)
        return networkCallback
    }

    inner class NetworkCallback(
        private val delegate: AdiveryNativeCallback,
        private val network: String
    ) : AdiveryNativeCallback() {
        private var loaded: Boolean = false
        private var failed: Boolean = false
        override fun onAdClicked() {
            Analytics.track(
                "Ad Clicked",
                mutableMapOf(
                    "Placement Type" to "Native"
                )
            )
            delegate.onAdClicked()
        }

        override fun onAdLoadFailed(reason: String) {
            Analytics.track(
                "Ad Load Failed",
                mutableMapOf(
                    "Placement Type" to "Native"
                )
            )
            failed = true
            // Load and show failures set the same flag, so this fires once the last wrapper has
            // failed in either way; the list is never empty here because it holds this wrapper.
            if (callbacks.all { it.failed }) {
                delegate.onAdLoadFailed(reason)
            }
        }

        override fun onAdShowFailed(reason: String) {
            Analytics.track(
                "Ad Shown Failed",
                mutableMapOf(
                    "Placement Type" to "Native",
                    "Ad Shown Failed Reason" to reason
                )
            )
            failed = true
            if (callbacks.all { it.failed }) {
                delegate.onAdShowFailed(reason)
            }
        }

        override fun onAdShown() {
            Analytics.track(
                "Ad Shown",
                mutableMapOf(
                    "Placement Type" to "Native"
                )
            )
            delegate.onAdShown()
        }

        override fun onAdLoaded(ad: NativeAd) {
            Analytics.track(
                "Ad Loaded",
                mutableMapOf(
                    "Placement Type" to "Native"
                )
            )
            AdiveryLogger.logDebug("on ad loaded: $network")
            // Looked up before this wrapper sets its own flag, so it names another network that
            // loaded first, or is null.
            val loadedBefore = callbacks.firstOrNull { it.loaded }?.network

            loaded = true

            if (loadedBefore == null) {

                delegate.onAdLoaded(ad)
            } else {
                if (isPreferred(loadedBefore)) {
                    AdiveryLogger.logDebug("calling onAdLoaded")
                    delegate.onAdLoaded(ad)
                }
            }
        }

        /**
         * Walks the wrappers in registration order and returns true if this network comes before
         * loadedNetwork. With [A, B] where B loaded first, A's later load returns true and is
         * forwarded too, while B loading after A returns false.
         */
        fun isPreferred(loadedNetwork: String): Boolean {
            callbacks.forEach {
                if (it.network == network) {
                    return true
                }
                if (it.network == loadedNetwork) {
                    return false
                }
            }
            return false
        }
    }
}
