/*
 * Runs ad requests for placements. Each requestAd first runs installation loading on initExecutor,
 * then on requestExecutor sends an AdRequest carrying the count of failed requests recorded for
 * that placement, and tracks whether the request was filled. requestCounts and consecutiveFailures
 * are shared across threads and changed only under lock. A successful request resets the
 * placement's count to zero, while a failed one increments it and rethrows, so the caller's stream
 * sees the exception.
 */
package com.adivery.sdk

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import com.adivery.sdk.AdFuture as AsyncStream
import com.adivery.sdk.AdiveryInstance as AdiverySdk
import com.adivery.sdk.InstallationLoader as AdInitializer

internal object RequestManager {
    val requestCounts = HashMap<String, Int>()

    private var consecutiveFailures = 0

    private val initExecutor = Executors.newCachedThreadPool()
    private val requestExecutor = Executors.newCachedThreadPool()
    private val callbackExecutor = Executors.newCachedThreadPool()

    private val lock = ReentrantLock()


    fun initialize(
        context: Context,
        appId: String,
        adivery: AdiverySdk
    ): AsyncStream<Void?> {
        return AsyncStream
            .runAsync(Runnable { runInit(context, appId) }, initExecutor)
    }

    private fun runInit(
        context: Context,
        appId: String
    ) = AdInitializer(context, appId).loadInstallation()


    fun requestAd(
        context: Context,
        adivery: AdiverySdk,
        placementId: String,
        placementType: String,
        count: Int
    ): AsyncStream<AdRequest.AdRequestResponse?> {
        // Installation loading runs again on every request, and a null appId is passed on as an
        // empty string.
        return initialize(context, adivery.appId ?: "", adivery)
            .thenApplyAsync({
                val props = mutableMapOf("Placement ID" to placementId, "Placement Type" to placementType)
                try {
                    // The count is read under the lock, but the network request runs outside it,
                    // so concurrent requests do not block each other.
                    val soFarRequested = synchronized(lock) { requestCounts[placementId] ?: 0 }
                    val response = AdRequest(
                        context,
                        placementType,
                        placementId,
                        adivery.userId,
                        count,
                        soFarRequested
                    )
                        .requestAd()

                    // A response counts as filled when it lists at least one network, even if none
                    // of them later loads an ad.
                    if (response.networks.isNotEmpty()) {
                        Analytics.track("Ad Request Filled", props)
                    } else {
                        Analytics.track("Ad Request Not Filled", props)
                    }

                    onRequestSucceeded(placementId)
                    return@thenApplyAsync response
                } catch (ex: Exception) {
                    Analytics.track("Ad Request Failed", props)
                    onRequestFailed(placementId)
                    // The exception is rethrown only after the failure has been counted, so the
                    // next request already carries the higher count.
                    throw ex
                }
            }, requestExecutor)
    }

    private fun onRequestSucceeded(placementId: String) {
        resetRequestCount(placementId)
    }

    private fun onRequestFailed(placementId: String) {
        incrementRequestCount(placementId)
    }

    private fun resetRequestCount(placementId: String) {
        // Any successful request clears consecutiveFailures for all placements, not just for this
        // one.
        synchronized(lock) {
            consecutiveFailures = 0
            requestCounts[placementId] = 0
        }
    }

    private fun incrementRequestCount(placementId: String) {
        synchronized(lock) {
            // consecutiveFailures stops rising at 8. For example, after three failures on
            // placement "p", requestCounts["p"] is 3 and the next AdRequest is sent with 3, and a
            // success then resets it to 0.
            consecutiveFailures = minOf(8, consecutiveFailures + 1)
            if (requestCounts.containsKey(placementId)) {
                requestCounts[placementId] = requestCounts[placementId]!! + 1
            } else {
                requestCounts[placementId] = 1
            }
        }
    }
}
