package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Network loaders provide both a direct load and an AdLoadTask form. callTimeout may be null.
 */
abstract class NetworkAdLoader<Callback : AdiveryCallback> {

    abstract fun load(
        context: Context,
        data: JSONObject,
        callback: Callback,
        callTimeout: Long?
    )

    abstract fun createLoadTask(
        context: Context,
        data: JSONObject,
        callback: AdiveryCallback,
        callTimeout: Long?
    ): AdLoadTask

}
