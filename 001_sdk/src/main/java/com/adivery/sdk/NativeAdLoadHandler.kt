package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class NativeAdLoadHandler : BaseAdFactory() {
    open fun loadNativeAd(context: Context, params: JSONObject, callback: AdiveryNativeCallback): AdLoaderHandle {
        // Each request gets a wrapper bound to its own handle.
        return AdLoaderHandle { handle -> requestAd(context, params, NativeAdLoadCallbackWrapper(handle, callback)) }
    }

    override fun loadAd(context: Context, params: JSONObject, callback: AdEventListener): AdLoaderHandle {
        // The cast throws ClassCastException unless callback is an AdiveryNativeCallback.
        return loadNativeAd(context, params, callback as AdiveryNativeCallback)
    }
}
