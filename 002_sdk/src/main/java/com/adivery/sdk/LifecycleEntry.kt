/*
 * Pairs a LifecycleState with a Runnable; set both before reading either.
 */
package com.adivery.sdk

class LifecycleEntry {
    lateinit var state: LifecycleState
    lateinit var action: Runnable
}
