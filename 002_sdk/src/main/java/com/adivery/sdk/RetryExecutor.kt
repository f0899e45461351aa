/*
 * A single-thread executor that shares UrlPinger.taskQueue and wraps each command so the worker
 * sleeps before running it. The delay is fixed when the command is submitted, read under
 * UrlPinger.lock from UrlPinger.pingFailureCount. With a count of 3, backoff is 2^3 × 1000 = 8000
 * ms plus randomJitter(8000). With a count of 0 it is only randomJitter(1000). The sleep holds the
 * only thread, so queued commands wait behind it.
 */
package com.adivery.sdk

import kotlin.jvm.internal.Ref
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class RetryExecutor : ThreadPoolExecutor(
    1,
    1,
    0,
    TimeUnit.MILLISECONDS,
    UrlPinger.taskQueue
) {

    override fun execute(command: Runnable?) {
        if (command == null) return
        var backoffDelay: Long
        val sleepTime = Ref.LongRef()
        synchronized(UrlPinger.lock) {
            // Exponential backoff with random jitter
            backoffDelay = if (UrlPinger.pingFailureCount > 0) {
                Math.pow(
                    2.0,
                    UrlPinger.pingFailureCount.toDouble()
                ).toLong() * 1000
            } else {
                0
            }
            sleepTime.element = backoffDelay + randomJitter(
                if (backoffDelay > 0) backoffDelay else 1000
            ).toLong()
        }
        super.execute(Runnable { runAfterDelay(sleepTime, command) })
    }

    companion object {
        private fun runAfterDelay(sleepTime: Ref.LongRef, command: Runnable) {
            if (sleepTime.element > 0) {
                try {
                    Thread.sleep(sleepTime.element)
                } catch (e: InterruptedException) {
                    // ignored
                }
            }
            // The command still runs if the sleep is interrupted.
            command.run()
        }
    }
}
