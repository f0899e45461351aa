package com.adivery.sdk

/**
 * Used as the state of a LifecycleEntry.
 */
internal enum class LifecycleState {
    CREATE, RESUME, PAUSE, DESTROY
}
