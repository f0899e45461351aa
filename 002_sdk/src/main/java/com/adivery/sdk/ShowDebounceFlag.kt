package com.adivery.sdk

/**
 * Process-wide switch that blocks further shows, off until setEnabled(true) is called.
 */
object ShowDebounceFlag {

    private var enabled = false

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(enabled: Boolean) {
        ShowDebounceFlag.enabled = enabled
    }
}
