/*
 * Coordinates SDK startup, IP verification and placement ad requests on three cached thread pools.
 * loadPlacementAsync first runs installation loading, then performs the request through AdNetworks
 * on another pool. Per-placement failure counts, guarded by lock, are sent as error_count on the
 * next request for that placement. They are reset to zero once a request for it succeeds.
 */
package com.adivery.sdk

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

object AdRequestManager {

    private val placementFailures = HashMap<String, Int>()
    private val loadExecutor = Executors.newCachedThreadPool()
    private val chainExecutor = Executors.newCachedThreadPool()
    private val callbackExecutor = Executors.newCachedThreadPool()
    private var failureCount = 0
    /**
     * Used only as the monitor of the synchronized blocks below.
     */
    private val lock = ReentrantLock()


    fun initializeAsync(context: Context, appId: String, adivery: SdkCore) =
        AdFuture.runAsync(Runnable { initSdk(context, appId) }, loadExecutor)

    fun fetchIpVerificationAsync() = AdFuture.supplyAsync({ checkIpVerified() }, callbackExecutor)

    /**
     * A null appId is passed as an empty string, and the installation step runs again on every
     * call before the request.
     */
    fun loadPlacementAsync(context: Context, adivery: SdkCore, placementId: String, placementType: String, count: Int) =
        initializeAsync(context, adivery.appId ?: "", adivery)
            .thenApplyAsync({ loadPlacementSync(context, placementType, placementId, adivery, count, it) }, chainExecutor)


    private fun resetFailures(placementId: String) {
        synchronized(lock) {
            failureCount = 0
            placementFailures[placementId] = 0
        }
    }

    private fun recordFailure(placementId: String) {
        synchronized(lock) {
            // Global count, capped at 8 and cleared by a success on any placement.
            failureCount = Math.min(8, failureCount + 1)
            if (placementFailures.containsKey(placementId)) {
                // Example: two failed requests for a placement leave 2, which is sent as
                // error_count on the third; a success resets it to 0.
                placementFailures[placementId] = placementFailures[placementId]!! + 1
            } else {
                placementFailures[placementId] = 1
            }
        }
    }

    private fun initSdk(context: Context, appId: String) {
        InstallationLoader(context, appId).loadInstallation()
    }

    private fun checkIpVerified(): ConsentFetcher.ConsentStatus {
        return ConsentFetcher().fetchConsent()
    }

    private fun loadPlacementSync(context: Context, placementType: String, placementId: String, adivery: SdkCore, count: Int, ignored: Void?): AdNetworks.AdResponse {
        try {
            val userId = adivery.userId
            // Read under the lock; a placement with no recorded failures sends 0.
            val errorCount = synchronized(lock) { placementFailures[placementId] } ?: 0
            val newAdRequest = AdNetworks(context, placementType, placementId, userId, count, errorCount)
            val response = newAdRequest.requestAd()
            resetFailures(placementId)
            return response
        } catch (e: Exception) {
            recordFailure(placementId)
            throw e
        }
    }
}
