/*
 * Holds one delayed executor, used to schedule fetch and preload retries.
 */
package com.adivery.sdk

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

internal object ExecutorProvider {
    val executor: Executor = AdFuture.delayedExecutor(10, TimeUnit.SECONDS)
}
