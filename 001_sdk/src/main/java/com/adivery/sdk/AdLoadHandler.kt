package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class AdLoadHandler : BaseAdFactory() {
    open fun loadAd(context: Context, params: JSONObject, callback: InterstitialListener): AdLoaderHandle {
        return AdLoaderHandle {
            // Each request gets a wrapper bound to its own handle.
            requestAd(context, params, AdLoadCallbackWrapper(it, callback))
        }
    }

    /**
     * The cast throws ClassCastException unless callback is an InterstitialListener.
     */
    override fun loadAd(context: Context, params: JSONObject, callback: AdEventListener): AdLoaderHandle {
        return loadAd(context, params, callback as InterstitialListener)
    }
}
