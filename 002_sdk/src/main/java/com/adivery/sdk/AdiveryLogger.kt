/*
 * Process-wide switchable logger: every method writes to Android's Log under one fixed tag, at the
 * level its name gives, and does nothing until setEnabled(true) is called.
 */
package com.adivery.sdk

import android.util.Log

object AdiveryLogger {

    /**
     * Starts false, so nothing is logged by default.
     */
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    // DEBUG
    fun logDebug(msg: String?) {
        if (enabled) Log.d("Adivery", msg!!)
    }

    /**
     * The Throwable variants pass msg and tr straight to Log, which appends the throwable's stack
     * trace to the message.
     */
    fun logDebugWithThrowable(msg: String?, tr: Throwable?) {
        if (enabled) Log.d("Adivery", msg, tr)
    }

    // ERROR
    fun logError(msg: String?) {
        if (enabled) Log.e("Adivery", msg!!)
    }

    fun logErrorWithThrowable(msg: String?, tr: Throwable?) {
        if (enabled) Log.e("Adivery", msg, tr)
    }

    // WARN
    fun logWarning(msg: String?) {
        if (enabled) Log.w("Adivery", msg!!)
    }

    fun logWarningWithThrowable(msg: String?, tr: Throwable?) {
        if (enabled) Log.w("Adivery", msg, tr)
    }

    // VERBOSE
    fun logVerbose(msg: String?) {
        if (enabled) Log.v("Adivery", msg!!)
    }

    // INFO
    fun logInfo(msg: String?) {
        if (enabled) Log.i("Adivery", msg!!)
    }

    fun logInfoWithThrowable(msg: String?, tr: Throwable?) {
        if (enabled) Log.i("Adivery", msg, tr)
    }

    fun logWtf(msg: String?, tr: Throwable?) {
        if (enabled) Log.wtf("Adivery", msg, tr)
    }
}
