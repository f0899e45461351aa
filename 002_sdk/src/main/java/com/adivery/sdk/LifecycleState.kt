/*
 * Lifecycle phases that tag each LifecycleEntry's action.
 */
package com.adivery.sdk

enum class LifecycleState {
    CREATE, RESUME, PAUSE, DESTROY
}
