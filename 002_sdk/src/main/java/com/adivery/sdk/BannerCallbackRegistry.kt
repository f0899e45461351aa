/*
 * Merges banner events from several networks into one callback: wrap gives each network a wrapper
 * sharing the wrappers list. Failures reach the callback only once every wrapper has failed; a
 * load is reported unless an earlier-registered network already loaded.
 */
package com.adivery.sdk

import android.view.View

class BannerCallbackRegistry {

    val wrappers = ArrayList<NetworkCallback>()

    fun wrap(callback: AdiveryBannerCallback, key: String): AdiveryBannerCallback {
        val wrapper = NetworkCallback(callback, key)
        wrappers.add(wrapper)
        return wrapper
    }

    inner class NetworkCallback(private val callback: AdiveryBannerCallback, private val network: String) : AdiveryBannerCallback() {
        private var loaded = false
        private var failed = false

        override fun onAdClicked() {
            callback.onAdClicked()
        }

        override fun onAdLoadFailed(reason: String) {
            failed = true
            // The fold is true only when all wrappers have failed, so the reason passed on is the
            // last network's.
            val allFailed = wrappers.fold(true) { result, item ->
                return@fold result && item.failed
            }
            if (allFailed) {
                callback.onAdLoadFailed(reason)
            }
        }

        override fun onAdShowFailed(reason: String) {
            failed = true
            val allFailed = wrappers.fold(true) { result, item ->
                return@fold result && item.failed
            }
            if (allFailed) {
                callback.onAdShowFailed(reason)
            }
        }

        override fun onAdLoaded(adView: View) {
            // Looked up before this wrapper sets loaded, so it finds the earliest-registered
            // network that loaded before this one. With A, B, C registered: B loads first and is
            // reported; C then loses to B; A later still wins and is reported too.
            val loadedWrapper = wrappers.find { it.loaded }
            val loadedNetwork = loadedWrapper?.network
            loaded = true
            if (loadedNetwork == null) {
                callback.onAdLoaded(adView)
            } else if (isFirstToLoad(loadedNetwork)) {
                callback.onAdLoaded(adView)
            }
        }

        // True if this network was registered before the one that already loaded.
        private fun isFirstToLoad(loadedNetwork: String): Boolean {
            wrappers.forEach { item ->
                if (item.network == network) {
                    return true
                }
                if (item.network == loadedNetwork) {
                    return false
                }
            }
            return false
        }
    }

}
