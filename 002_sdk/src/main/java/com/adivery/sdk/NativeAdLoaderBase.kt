/*
 * Turns a native-ad load into an AdLoadTask and routes results through an adapter that checks
 * whether the task is still active. Load success goes to the caller's delegate and then to the
 * task, while a load failure goes only to the task.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class NativeAdLoaderBase : NetworkAdLoader<AdiveryNativeCallback>() {

    /**
     * Results from load reach the caller only through NativeCallbackAdapter, which drops every
     * event unless adLoader.isActive is true.
     */
    fun loadNativeAd(context: Context, params: JSONObject, callback: AdiveryNativeCallback, dbId: Long?): AdLoadTask {
        // The load runs only when the task calls this lambda, which supplies the task itself as
        // adLoader.
        return AdLoadTask { adLoader ->
            load(context, params, NativeCallbackAdapter(adLoader, callback), dbId)
        }
    }

    override fun createLoadTask(context: Context, params: JSONObject, callback: AdiveryCallback, dbId: Long?): AdLoadTask {
        // The cast throws ClassCastException if the generic callback is not an
        // AdiveryNativeCallback.
        return loadNativeAd(context, params, callback as AdiveryNativeCallback, dbId)
    }

    class NativeCallbackAdapter(
            val adLoader: AdLoadTask,
            val delegate: AdiveryNativeCallback
    ) : AdiveryNativeCallback() {
        override fun onAdLoaded(ad: NativeAd) {
            if (adLoader.isActive) {
                delegate.onAdLoaded(ad)
                // The delegate receives the ad before the task is marked successful.
                adLoader.notifySuccess()
            }
        }

        override fun onAdLoadFailed(reason: String) {
            if (adLoader.isActive) {
                // Only the task hears of the failure; the delegate's onAdLoadFailed is never
                // called.
                adLoader.notifyFailure(reason)
            }
        }

        override fun onAdClicked() {
            if (adLoader.isActive) {
                delegate.onAdClicked()
            }
        }

        override fun onAdShowFailed(reason: String) {
            if (adLoader.isActive) {
                delegate.onAdShowFailed(reason)
            }
        }

        override fun onAdShown() {
            if (adLoader.isActive) {
                delegate.onAdShown()
            }
        }
    }

}
