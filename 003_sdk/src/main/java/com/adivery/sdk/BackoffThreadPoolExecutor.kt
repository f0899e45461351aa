/*
 * Runs each task on a single worker thread after a wait that grows exponentially with UrlPinger's
 * ping failure count, plus jitter. For example, 3 failures give 2^3 × 1000 = 8000 ms plus
 * randomJitter(8000); no failures give only randomJitter(1000). The sleep happens on the worker,
 * so later tasks in the shared queue wait behind it.
 */
package com.adivery.sdk

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import com.adivery.sdk.UrlPinger.pingFailureCount as pendingRequests
import com.adivery.sdk.UrlPinger.lock
import com.adivery.sdk.UrlPinger.taskQueue

internal class BackoffThreadPoolExecutor : ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, taskQueue) {

    override fun execute(command: Runnable?) {
        if (command != null) {
            AdiveryLogger.logError("Adivery running command: " + command.javaClass.name)
            val delay: Long
            synchronized(lock) {
                // exponential backoff on pending requests plus random jitter
                val pendingRequests = pendingRequests
                val timeOut: Long = if (pendingRequests > 0) 2.0.pow(pendingRequests.toDouble()).toLong() * 1000 else 0
                delay = timeOut + randomJitter(if (timeOut > 0) timeOut else 1000).toLong()
            }
            super.execute(Runnable { if (delay > 0) Thread.sleep(delay); command.run() })
        }
    }
}
