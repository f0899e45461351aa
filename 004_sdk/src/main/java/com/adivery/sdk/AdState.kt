package com.adivery.sdk

/**
 * Declared in order LOADED, SHOWN, CLOSED; ordinals follow it.
 */
internal enum class AdState {
    LOADED,
    SHOWN,
    CLOSED
}
