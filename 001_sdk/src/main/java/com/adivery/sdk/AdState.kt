package com.adivery.sdk

/**
 * Only these three stages exist; a pending or failed load has no state here.
 */
internal enum class AdState {
    LOADED, SHOWN, CLOSED
}
