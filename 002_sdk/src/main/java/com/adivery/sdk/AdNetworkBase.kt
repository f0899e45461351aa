package com.adivery.sdk

/**
 * Networks count as available unless a subclass overrides isAvailable; show does nothing
 * by default.
 */
abstract class AdNetworkBase {
    open fun isAvailable(): Boolean {
        return true
    }

    abstract fun getName(): String

    open fun show(onShowFailed: VoidFunction?) {}
}
