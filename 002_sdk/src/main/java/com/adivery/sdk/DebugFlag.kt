package com.adivery.sdk

/**
 * Process-wide switch, off until setEnabled(true) is called.
 */
object DebugFlag {

    private var enabled = false

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(enabled: Boolean) {
        DebugFlag.enabled = enabled
    }
}
