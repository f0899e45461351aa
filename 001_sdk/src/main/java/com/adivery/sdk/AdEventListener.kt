/*
 * Base listener that passes each loaded ad to every registered load callback in the order they
 * were added. Subclasses that override onAdLoaded must call super to keep that behaviour.
 */
package com.adivery.sdk

abstract class AdEventListener {
    var loadListeners: ArrayList<(adObject: ShowAction) -> Unit> = ArrayList()

    abstract fun onAdLoadFailed(reason: String)
    abstract fun onAdClicked()
    abstract fun onAdShowFailed(message: String)
    open fun onAdLoaded(loadedAd: ShowAction) {
        loadListeners.forEach { f -> f.invoke(loadedAd) }
    }

    fun addOnAdLoadListener(listener: (adObject: ShowAction) -> Unit) {
        this.loadListeners.add(listener)
    }
}
