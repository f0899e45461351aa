/*
 * Runs a retrying fetch-then-load cycle for one ad. fetch runs the subclass's fetch task, and on
 * success sets active and starts the load task; loads only start while active. Fetch failures go
 * to notifyError and retry the fetch after the delay unless the failure's cause is an
 * SdkException, which deactivates. Load failures retry after the delay unless the error itself is
 * an ArgumentValidationException or SdkException, which also deactivate. Because each retry
 * re-checks active, deactivate halts load retries until a later successful fetch sets active
 * again.
 */
package com.adivery.sdk

import android.content.Context

abstract class AdPreloader<T, S : Context> {
    var fetchedObject: T? = null

    var active: Boolean = false
        private set

    abstract fun show(context: S?)
    abstract fun createFetchTask(): AdFuture<*>?
    abstract fun isAvailable(): Boolean
    abstract fun notifyError(errMessage: String)
    abstract fun createLoadTask(): AdFuture<*>

    fun storeFetchedObject(fetchedObject: T) {
        this.fetchedObject = fetchedObject
    }

    fun scheduleRetry() {
        AdUtils.runOnMainThreadDelayed(this::retryLoad, DEFAULT_RETRY_TIMEOUT)
    }

    fun load() {
        tryLoad()
    }

    fun fetch() {
        createFetchTask()?.then { enableAndLoad(null) }?.onFailure(this::onFetchError)
    }

    fun deactivate() {
        active = false
    }

    private fun enableAndLoad(argument: Void?) {
        active = true

        tryLoad()
    }

    private fun tryLoad() {
        if (active) {
            createLoadTask()
                .then { onSuccess(null) }
                .onFailure(this::onLoadError)
        }
    }

    private fun onSuccess(result: Void?) {}

    private fun onFetchError(e: Throwable) {
        val message: String = e.message ?: "Internal error"
        notifyError(message)

        if (e.cause is SdkException) {
            deactivate()
        } else {
            AdUtils.runOnMainThreadDelayed(Runnable { this.retryFetch() }, DEFAULT_RETRY_TIMEOUT)
        }
    }

    private fun onLoadError(e: Throwable) {
        if (e is ArgumentValidationException || e is SdkException) {
            deactivate()
        } else {
            AdLogger.debug("fetch error", e)
            scheduleRetry()
        }
    }

    private fun retryFetch() {
        fetch()
    }

    private fun retryLoad() {
        tryLoad()
    }

    companion object {
        /**
         * 10 * 1000 gives 10,000 ms, so every fetch and load retry waits ten seconds.
         */
        private const val DEFAULT_RETRY_TIMEOUT: Long = 10 * 1000
    }
}
