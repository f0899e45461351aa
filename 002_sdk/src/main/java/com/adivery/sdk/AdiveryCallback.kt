package com.adivery.sdk

abstract class AdiveryCallback {
    var listener: ArrayList<(LoadedAd) -> Unit>? = ArrayList()

    /**
     * Listeners run in the order added; once listener is null, nothing runs and new additions are
     * dropped.
     */
    open fun onAdLoaded(loadedAd: LoadedAd) {
        listener?.forEach { it.invoke(loadedAd) }
    }

    open fun onAdLoadFailed(reason: String) {}

    open fun onAdClicked() {}

    open fun onAdShowFailed(reason: String) {}

    fun addOnAdLoadListener(listener: (LoadedAd) -> Unit) {
        this.listener?.add(listener)
    }
}
