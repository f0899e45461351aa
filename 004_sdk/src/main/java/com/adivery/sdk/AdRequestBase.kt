package com.adivery.sdk

import android.content.Context
import org.json.JSONObject
import com.adivery.sdk.AdLoadTask as AdLoader4

/**
 * Subclasses implement both entry points; the signatures allow a null timeout.
 */
abstract class AdRequestBase<Callback : AdiveryCallback?> {

    abstract fun load(context: Context, payload: JSONObject, callback: Callback, timeout: Long?)

    abstract fun request(context: Context, payload: JSONObject, callback: Callback, timeout: Long?): AdLoader4
}
