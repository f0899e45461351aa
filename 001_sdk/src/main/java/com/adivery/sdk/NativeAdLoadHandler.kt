/*
 * Returns a loader handle whose action loads a native ad, reporting through a wrapper bound to
 * that handle.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class NativeAdLoadHandler : NetworkLoader<NativeAdEventCallback>() {
    override fun request(context: Context, params: JSONObject, callback: NativeAdEventCallback): AdLoaderHandle {
        return AdLoaderHandle { handle -> loadAd(context, params, NativeAdLoadCallbackWrapper(handle, callback)) }
    }
}
