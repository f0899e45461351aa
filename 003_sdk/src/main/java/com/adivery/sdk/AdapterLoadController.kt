/*
 * Loads one ad object in two steps: a preload task, then a fetch task, with retries.
 * runPreloadTask must run first, because only its success sets isActive, and fetch does nothing
 * while isActive is false. Client or SDK errors deactivate the controller. Other failures queue
 * the fetch again on the shared executor, unless retryOnError is off, in which case the controller
 * deactivates.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.sdk.AdiveryException as AdapterException

internal abstract class AdapterLoadController<in T, S: Context>(var retryOnError: Boolean = true) {
    /**
     * Set only by subclasses, through storeFetchedObject.
     */
    protected var fetchedObject: @UnsafeVariance T? = null
        private set

    abstract fun isReady(): Boolean
    abstract fun consume(context: S?, onShowFailed: (() -> Unit)? = null)
    abstract fun preloadTask(): AdFuture<*>?
    protected abstract fun fetchTask(): AdFuture<*>
    protected abstract fun reportError(error: String)
    var isActive = false
        private set

    protected fun storeFetchedObject(obj: @UnsafeVariance T){
        fetchedObject = obj
    }

    protected fun deactivate() {
        isActive = false
    }

    fun reset() = deactivate()

    protected fun refresh() {
        fetch()
    }

    protected fun fetch() {
        // This check also ends the retry loop: once the controller is deactivated, queued fetch
        // calls do nothing.
        if (isActive) {
                fetchTask().onSuccess {
                }.onFailure {
                    when (it) {
                        is AdapterException,
                        is ClientException -> {
                            AdiveryLogger.logDebug("Adivery hard exception")
                            deactivate()
                        }
                        else -> {
                            AdiveryLogger.logDebugWithThrowable("fetch error", it)
                            scheduleRetry()
                        }
                    }
                    null
                }
        }
    }

    protected fun scheduleRetry() {
        if (!retryOnError) {
            deactivate()
            return
        }
            ExecutorProvider.executor.execute(Runnable {
                fetch()
            })
    }

    fun runPreloadTask() {
        preloadTask()?.thenRun {
                isActive = true
                fetch()
            }?.onFailure {
                reportError(it.message ?: "Internal error")
                it.printStackTrace()
                // A ClientException as the cause stops preloading for good. Any other failure
                // reruns the whole preload, not just the fetch, but only while retryOnError is on.
                if (it.cause is ClientException) {
                    deactivate()
                } else if (!retryOnError) {
                    deactivate()
                } else {
                    ExecutorProvider.executor.execute(Runnable {
                        runPreloadTask()
                    })
                }
                null
            }
    }

}
