package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Subclasses implement both entry points; the signatures allow a null dbId.
 */
abstract class AdRequestBase<Callback : AdiveryCallback?> {

    abstract fun load(context: Context, payload: JSONObject, callback: Callback, dbId: Long?)

    abstract fun request(context: Context, payload: JSONObject, callback: Callback, dbId: Long?): AdLoadTask
}
