/*
 * Merges the native-ad callbacks of several networks into one caller callback. wrap registers one
 * NetworkCallback per network in the shared list, and that list order decides the results. A load
 * failure is passed on only once every wrapped callback has failed. A load is passed on if it is
 * the first, or if its network was registered before the first one that loaded. Example with A, B,
 * C: B loads and is passed on; A then loads and is passed on; C loads and is dropped.
 */
package com.adivery.sdk

class CallbackRegistry {
    val callbacks = ArrayList<NetworkCallback>()

    fun wrap(callback: NativeAdEventCallback, key: String): NativeAdEventCallback {
        val networkCallback = NetworkCallback(callback, key)
        callbacks.add(networkCallback)
        return networkCallback
    }

    inner class NetworkCallback(
        private val delegate: NativeAdEventCallback,
        val networkName: String
    ) : NativeAdEventCallback() {
        var isLoaded = false
            private set
        var hasFailed = false
            private set

        override fun onAdClicked() {
            delegate.onAdClicked()
        }

        override fun onAdLoadFailed(reason: String) {
            hasFailed = true
            // Only the failing callback whose call makes every entry failed passes its reason on;
            // earlier reasons are not forwarded.
            val allFailed = callbacks.all { it.hasFailed }
            if (allFailed) {
                delegate.onAdLoadFailed(reason)
            }
        }

        override fun onAdShowFailed(reason: String) {
            hasFailed = true
            val allFailed = callbacks.all { it.hasFailed }
            if (allFailed) {
                delegate.onAdShowFailed(reason)
            }
        }

        override fun onAdShown() {
            delegate.onAdShown()
        }

        override fun onAdLoaded(ad: NativeAd) {
            AdLogger.debug("on ad loaded: $networkName")
            // The winner is looked up before this callback sets isLoaded, so the first load finds
            // none and is always passed on.
            val winner = callbacks.firstOrNull { it.isLoaded }?.networkName
            isLoaded = true
            if (winner == null) {
                delegate.onAdLoaded(ad)
            } else if (shouldPass(winner)) {
                AdLogger.debug("calling onAdLoaded")
                delegate.onAdLoaded(ad)
            }
        }

        // True when this network comes before the already loaded one in registration order.
        fun shouldPass(winner: String): Boolean {
            // Walks the list in registration order: seeing this network first means it outranks
            // the winner.
            callbacks.forEach {
                if (it.networkName == this.networkName)
                    return true
                if (it.networkName == winner)
                    return false
            }

            // Reached only when neither name is in the list.
            return false
        }
    }

}
