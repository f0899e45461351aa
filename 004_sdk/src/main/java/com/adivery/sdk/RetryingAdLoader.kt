/*
 * Runs a fetch-then-consume cycle with retries. fetchWithRetry calls fetchData; on success the
 * loader turns active and consumes at once. On a fetch failure it fetches again, unless the cause
 * is a ClientException or retries are off. A consume failure whose cause is a ClientException or
 * AdiveryException deactivates the loader; any other consume failure schedules another consume on
 * the shared executor.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.sdk.AdFuture as AsyncStream
import com.adivery.sdk.AdiveryException as AdapterUnsupportedException
import java.util.function.Consumer as ResultConsumer
import java.util.function.Function as ErrorHandler

abstract class RetryingAdLoader<T, S : Context>(private var retryOnError: Boolean = true) {
    var fetchedObject: T? = null
    /**
     * Set only by markActive after a successful fetch, and cleared only by deactivate.
     */
    private var active = false

    val isActive: Boolean
        get() = active

    abstract fun fetchData(): AsyncStream<*>?
    abstract fun consumeData(): AsyncStream<*>
    abstract fun hasData(): Boolean
    abstract fun onError(message: String)
    abstract fun showAd(context: S?, showFailed: (() -> Unit)? = null)
    abstract fun consumeSync()

    open fun consumeAsync(showFailed: (() -> Unit)? = null) {}
    fun storeResult(fetchedObject: T) {
        this.fetchedObject = fetchedObject
    }

    /**
     * With retries off, a failed consume ends the cycle by deactivating the loader instead of
     * trying again.
     */
    fun scheduleConsume() {
        if (!retryOnError) {
            deactivate()
            return
        }
        // The retry is handed to the executor at once, with no delay before it runs.
        ExecutorHolder.executor.execute { retryConsume(this) }
    }

    /**
     * consumeSync always runs, but the async consume after it still requires the loader to be
     * active.
     */
    fun consumeNow() {
        consumeSync()
        consumeIfActive()
    }

    /**
     * If fetchData returns null, no stage is chained, so the active flag is not changed and no
     * consume runs.
     */
    fun fetchWithRetry() {
        fetchData()
                ?.thenRun { markActive(this) }
                ?.exceptionally(ErrorHandler { onAsyncError(this, it) })
    }

    fun consumeIfActive() {
        if (active) {
            // The result is cast to Void? and passed to a no-op, so only completion and errors
            // affect the cycle.
            consumeData()
                    .thenAccept(ResultConsumer { invokeSafely(NoOpVoidConsumer, it as Void?) })
                    .exceptionally(ErrorHandler { onFetchError(this, it) })

        }
    }

    fun deactivate() {
        active = false
    }

    companion object {

        private fun <T> invokeSafely(block: (T) -> Unit, value: T) {
            block.invoke(value)
        }

        /**
         * onError is called before the retry decision, so every failed fetch attempt is reported.
         */
        private fun onAsyncError(loader: RetryingAdLoader<*, *>, throwable: Throwable): Void? {
            val message = throwable.message ?: "Internal error"
            loader.onError(message)
            throwable.printStackTrace()
            // Like onFetchError, this checks the cause the async stage wraps. A ClientException
            // cause is final.
            when (throwable.cause) {
                is ClientException -> loader.deactivate()
                else -> {
                    if (!loader.retryOnError) {
                        loader.deactivate()
                        return null
                    }
                    // The next fetch runs on the executor rather than recursing inside this error
                    // handler.
                    ExecutorHolder.executor.execute { fetchAsync(loader) }
                }
            }
            return null
        }

        private fun fetchAsync(loader: RetryingAdLoader<*, *>) = loader.fetchWithRetry()
        private fun markActive(loader: RetryingAdLoader<*, *>) {
            loader.active = true
            loader.consumeIfActive()
        }

        private fun retryConsume(loader: RetryingAdLoader<*, *>) = loader.consumeIfActive()

        private fun onFetchError(loader: RetryingAdLoader<*, *>, throwable: Throwable): Void? {
            when (throwable.cause) {
                is AdapterUnsupportedException, is ClientException -> {
                    AdiveryLogger.logInfo("Adivery hard exception")
                    loader.deactivate()
                }
                else -> {
                    AdiveryLogger.logErrorWithThrowable("fetch error", throwable)
                    loader.scheduleConsume()
                }
            }
            return null
        }
    }
}
