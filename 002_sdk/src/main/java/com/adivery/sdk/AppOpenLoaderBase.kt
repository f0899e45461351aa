package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Wraps the caller's callback so results reach it only while the load task reports loaded.
 */
abstract class AppOpenLoaderBase : NetworkAdLoader<InterstitialCallback>() {
    open fun loadAd(context: Context, params: JSONObject, callback: InterstitialCallback, dbId: Long?): AdLoadTask {
        return AdLoadTask { adLoader ->
            load(context, params, LoadCallbackWrapper(adLoader, callback), dbId)
        }
    }

    override fun createLoadTask(context: Context, params: JSONObject, callback: AdiveryCallback, dbId: Long?): AdLoadTask {
        // The cast throws ClassCastException if the callback is not an InterstitialCallback.
        return loadAd(context, params, callback as InterstitialCallback, dbId)
    }
}
