/*
 * A base ad callback: onAdLoaded runs each listener added through addOnAdLoadListener, in the
 * order added, with the loaded network. The other hooks do nothing by default.
 */
package com.adivery.sdk

abstract class AdiveryCallback {
    var listener: ArrayList<(AdNetworkBase) -> Unit>? = ArrayList()

    open fun onAdLoaded(loadedAd: AdNetworkBase) {
        listener?.forEach { it.invoke(loadedAd) }
    }

    open fun onAdLoadFailed(reason: String) {}

    open fun onAdClicked() {}

    open fun onAdShowFailed(reason: String) {}

    fun addOnAdLoadListener(listener: (AdNetworkBase) -> Unit) {
        this.listener?.add(listener)
    }
}
