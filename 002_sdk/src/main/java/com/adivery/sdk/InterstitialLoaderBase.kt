package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class InterstitialLoaderBase : NetworkAdLoader<InterstitialCallback>() {

    /**
     * Hands load a LoaderCallback bound to the new task, so every result passes that task's
     * isActive check.
     */
    fun loadAd(context: Context,
               params: JSONObject,
               callback: InterstitialCallback, dbId: Long?) =
        AdLoadTask { loadTask ->
            load(context, params, LoaderCallback(loadTask, callback), dbId)
        }

    override fun createLoadTask(
        context: Context,
        params: JSONObject,
        callback: AdiveryCallback,
        dbId: Long?
    ): AdLoadTask {
        // The cast throws ClassCastException when the callback is not an InterstitialCallback.
        return this.loadAd(context, params, callback as InterstitialCallback, dbId)
    }
}
