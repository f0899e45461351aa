/*
 * Builds a loader handle whose action calls loadAd with the callback wrapped around the handle it
 * receives.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class AdLoadHandler : NetworkLoader<BaseAdCallback>() {
    override fun request(context: Context, params: JSONObject, callback: BaseAdCallback): AdLoaderHandle {
        return AdLoaderHandle {
            loadAd(context, params, AdLoadCallbackWrapper(it, callback))
        }
    }
}
