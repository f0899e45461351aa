/*
 * Lists the stages an ad can be in: loaded, shown, closed.
 */
package com.adivery.sdk

enum class AdState {
    LOADED,
    SHOWN,
    CLOSED
}
