package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Network loaders provide both a direct load and an AdLoadTask form. dbId may be null.
 */
abstract class NetworkAdLoader<Callback : AdiveryCallback> {

    abstract fun load(
        context: Context,
        data: JSONObject,
        callback: Callback,
        dbId: Long?
    )

    abstract fun createLoadTask(
        context: Context,
        data: JSONObject,
        callback: AdiveryCallback,
        dbId: Long?
    ): AdLoadTask

}
