/*
 * An abstract per-network loader contract: request returns an AdLoaderHandle, while loadAd reports
 * only through its callback.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class NetworkLoader<Callback : AdEventListener> {
    abstract fun request(context: Context, params: JSONObject, callback: Callback): AdLoaderHandle
    abstract fun loadAd(context: Context, params: JSONObject, callback: Callback)
}
