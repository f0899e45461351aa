/*
 * Holds one shared executor, built on first use by AdFuture.delayedExecutor with ten seconds.
 */
package com.adivery.sdk

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object ExecutorHolder {
    @JvmStatic
    val executor: Executor = AdFuture.delayedExecutor(10, TimeUnit.SECONDS)
}
