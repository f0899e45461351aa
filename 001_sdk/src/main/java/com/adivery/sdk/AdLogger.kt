/*
 * Process-wide logger object. Every method writes to logcat under one fixed tag, but only while
 * the shared enabled flag is set; otherwise it does nothing.
 */
package com.adivery.sdk

import android.util.Log

/**
 * Util class for logging. Logging is disabled by default, so nothing is written
 * into logcat until this logger is enabled.
 */
object AdLogger {

    private const val TAG = "AdSdk"

    /**
     * One flag shared by all callers in the process. setEnabled changes it for every later log
     * call and does no synchronization.
     */
    private var enabled: Boolean = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun debug(msg: String?) {
        if (enabled)
            Log.d(TAG, msg!!)
    }

    fun debug(msg: String?, t: Throwable?) {
        if (enabled)
            Log.d(TAG, msg, t)
    }

    fun error(msg: String?) {
        if (enabled)
            Log.e(TAG, msg!!)
    }

    fun error(msg: String?, t: Throwable?) {
        if (enabled)
            Log.e(TAG, msg, t)
    }

    fun warn(msg: String?, t: Throwable?) {
        if (enabled)
            Log.w(TAG, msg, t)
    }

    fun verbose(msg: String?) {
        if (enabled)
            Log.v(TAG, msg!!)
    }

    fun info(msg: String?) {
        if (enabled)
            Log.i(TAG, msg!!)
    }

    fun info(msg: String?, t: Throwable?) {
        if (enabled)
            Log.i(TAG, msg, t)
    }

    fun wtf(msg: String?, t: Throwable?) {
        if (enabled)
            Log.wtf(TAG, msg, t)
    }
}
