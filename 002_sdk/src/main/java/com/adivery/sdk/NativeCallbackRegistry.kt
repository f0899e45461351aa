/*
 * Wraps per-network native ad callbacks so that several networks can race for one placement while
 * the shared delegate hears one outcome. Registration order sets priority: a load is forwarded
 * only if no earlier-registered wrapper has already loaded. Failures reach the delegate only once
 * every wrapper has failed.
 */
package com.adivery.sdk

class NativeCallbackRegistry {
    val callbacks = arrayListOf<NativeCallbackWrapper>()

    fun wrapCallback(callback: AdiveryNativeCallback, key: String): AdiveryNativeCallback {
        val callbackWrapper = NativeCallbackWrapper(callback, key)
        callbacks.add(callbackWrapper)
        return callbackWrapper
    }


    inner class NativeCallbackWrapper(val delegate: AdiveryNativeCallback, val network: String) : AdiveryNativeCallback() {

        var loaded = false

        var failed = false

        override fun onAdClicked() {
            delegate.onAdClicked()
        }

        override fun onAdLoadFailed(reason: String) {
            failed = true
            // With three wrappers, the first two failures are swallowed and the third forwards its
            // own reason.
            if (callbacks.all { it.failed }) delegate.onAdLoadFailed(reason)
        }

        override fun onAdShowFailed(reason: String) {
            failed = true
            if (callbacks.all { it.failed }) delegate.onAdShowFailed(reason)
        }

        override fun onAdShown() {
            delegate.onAdShown()
        }

        override fun onAdLoaded(ad: NativeAd) {
            AdiveryLogger.logDebug("on ad loaded: $network")

            // This is read before loaded is set, so on a first load this wrapper is not found as
            // the loaded one.
            val loadedCallback = callbacks.firstOrNull { it.loaded }?.network

            loaded = true

            if (loadedCallback == null) {
                delegate.onAdLoaded(ad)
                return
            }

            // forward only if this network is registered before the already loaded one
            if (isBeforeLoaded(loadedCallback)) {

                AdiveryLogger.logDebug("calling onAdLoaded")

                delegate.onAdLoaded(ad)
            }
        }

        /**
         * Walks the wrappers in registration order. With A, B and C registered and B loaded, A
         * meets itself first and returns true, while C meets B first and returns false.
         */
        fun isBeforeLoaded(loadedNetwork: String): Boolean {
            callbacks.forEach {
                if (it.network == network) return true
                if (it.network == loadedNetwork) return false
            }
            return false
        }
    }
}
