/*
 * Runs SDK tasks one at a time on a single worker thread fed by SdkManager's shared queue,
 * delaying each task by 2^retryCount seconds while failures persist.
 */
package com.adivery.sdk

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class BackoffExecutor : ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, SdkManager.taskQueue) {
    override fun execute(command: Runnable?) {
        if (command == null) return
        var sleepTime = 0L

        // The delay is fixed at submission, so retryCount 3 gives 8000 ms even if the count
        // changes while the task is queued.
        synchronized(SdkManager.lock) {
            // Exponential backoff: 2^retryCount seconds after failed requests
            if (SdkManager.retryCount > 0) {
                sleepTime = (1000 * Math.pow(2.toDouble(), SdkManager.retryCount.toDouble())).toLong()
            }
        }

        super.execute {
            sleepThenRun(sleepTime, command)
        }
    }

    companion object {
        private fun sleepThenRun(sleepTime: Long, command: Runnable) {
            if (sleepTime > 0) {
                try {
                    // An interrupt only ends the wait early; the command still runs.
                    Thread.sleep(sleepTime)
                } catch (ignored: InterruptedException) {

                }

            }
            command.run()
        }
    }
}
