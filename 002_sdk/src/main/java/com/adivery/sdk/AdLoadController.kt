/*
 * Runs a preload task once and then fetches repeatedly while active. fetch starts the preload
 * future, and its success sets isActive and calls fetchIfActive, which runs the subclass fetch
 * task. In fetchIfActive, an AdiveryException or ClientException deactivates the controller, and
 * any other failure goes through scheduleRetry onto ExecutorHolder.executor. isActive is the
 * shared gate: only a successful preload turns it on and deactivate turns it off, so fetchIfActive
 * does nothing until fetch's preload has completed.
 */
package com.adivery.sdk

import android.content.Context

/**
 * Drives preload, fetch and retries. With retryOnError false, any failure only clears the active
 * flag.
 */
abstract class AdLoadController<T, S: Context>(private var retryOnError: Boolean = true) {

    var fetchedObject: T? = null
    var isActive: Boolean = false
        private set

    fun scheduleRetry() {
        if (!this.retryOnError) {
            this.deactivate()
        } else {
            ExecutorHolder.executor.execute { this.fetchIfActive() }
        }
    }

    /**
     * Consumes the current object, then fetches again if still active.
     */
    fun reload() {
        onConsumed()
        fetchIfActive()
    }

    fun assignFetchedObject(obj: T) {
        this.fetchedObject = obj
    }

    protected abstract fun onConsumed()

    abstract fun createFetchTask(): AdFuture<*>

    abstract fun createPreloadTask(): AdFuture<*>?

    fun fetch() {
        // If createPreloadTask returns null, nothing is started and isActive stays false.
        createPreloadTask()?.then {
            isActive = true
            fetchIfActive()
        }?.onFailure { e ->
            val reason = e.message ?: "Internal error"
            this.reportError(reason)
            e.printStackTrace()
            // A ClientException cause stops retrying. Other failures restart fetch on the
            // executor with no limit or delay.
            if (e.cause is ClientException) {
                this.deactivate()
            } else if (!this.retryOnError) {
                this.deactivate()
            } else {
                ExecutorHolder.executor.execute { this.fetch() }
            }
        }
    }

    fun fetchIfActive() {
        if (isActive) {
            // The success value is passed to ignoreVoid and dropped, so only the failure path
            // changes state here.
            createFetchTask().onSuccess { ignoreVoid(it) }.onFailure { throwable ->
                if (throwable is AdiveryException || throwable is ClientException) {
                    AdiveryLogger.logDebug("Adivery hard exception")
                    this.deactivate()
                } else {
                    AdiveryLogger.logDebugWithThrowable("fetch error", throwable)
                    scheduleRetry()
                }
            }
        }
    }

    fun deactivate() {
        isActive = false
    }

    protected abstract fun reportError(reason: String)

    abstract fun isLoadable(): Boolean

    companion object {
        @Suppress("UNUSED_PARAMETER")
        private fun ignoreVoid(ignored: Any?) {}
    }

    abstract fun consume(context: S?, onShowFailed: (() -> Unit)? = null)

    open fun asyncConsume(showFailed: (() -> Unit)? = null) {

    }
}
