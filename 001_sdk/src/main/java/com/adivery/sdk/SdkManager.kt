/*
 * Runs SDK setup and ad requests on one BackoffExecutor and keeps the shared failure count that
 * sets its delay. Each ad request runs installation first, then fetches on the same executor;
 * success resets the count and any exception raises it.
 */
package com.adivery.sdk

import android.content.Context
import hugo.weaving.DebugLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min

internal object SdkManager {
    /**
     * Shared with BackoffExecutor, which uses it as its work queue.
     */
    internal val taskQueue = LinkedBlockingQueue<Runnable>()
    private val executor = BackoffExecutor()
    internal var retryCount: Int = 0
    internal val lock = ReentrantLock()

    @DebugLog
    fun initSdk(context: Context, appId: String): AdFuture<Void?> {
        return AdFuture.runAsync({ runInstallation(context, appId) }, executor)
    }

    @DebugLog
    fun requestAd(context: Context, adivery: AdiverySdk, placementId: String, placementType: String): AdFuture<PlacementAdRequest.AdResponse?> {
        // A null appId becomes an empty string; installation and fetch are separate executor
        // tasks, so each waits out the current backoff.
        return initSdk(context, adivery.appId ?: "")
                .thenApplyAsync({
                    try {
                        val request = PlacementAdRequest(context, placementType, placementId, adivery.userId)
                        val response = request.fetchResponse()
                        resetFailRate()
                        return@thenApplyAsync response
                    } catch (ex: Exception) {
                        // The exception is rethrown after counting, so the failure is not
                        // swallowed here.
                        updateFailRate()
                        throw ex
                    }
                }, executor)
    }

    private fun runInstallation(context: Context, appId: String) {
        val installationManager = InstallationManager(context, appId)
        installationManager.requestInstallation()
    }

    private fun resetFailRate() {
        synchronized(lock) {
            retryCount = 0
        }
    }

    private fun updateFailRate() {
        synchronized(lock) {
            // The cap of 8 bounds the delay at 2^8 s, 256000 ms.
            retryCount = min(8, retryCount + 1)
        }
    }
}
