package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Wraps the caller's callback so results reach it only while the load task reports active.
 */
abstract class AppOpenLoaderBase : NetworkAdLoader<InterstitialCallback>() {
    open fun loadAd(context: Context, params: JSONObject, callback: InterstitialCallback, dbId: Long?): AdLoadTask {
        return AdLoadTask { loadTask ->
            load(context, params, LoadCallbackWrapper(loadTask, callback), dbId)
        }
    }

    override fun createLoadTask(context: Context, params: JSONObject, callback: AdiveryCallback, dbId: Long?): AdLoadTask {
        // The cast throws ClassCastException if the callback is not an InterstitialCallback.
        return loadAd(context, params, callback as InterstitialCallback, dbId)
    }
}
