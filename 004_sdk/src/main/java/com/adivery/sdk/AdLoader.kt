package com.adivery.sdk

import android.content.Context

/**
 * retryOnError decides whether a recoverable error leads to another attempt or to deactivation.
 */
abstract class AdLoader<T, S : Context>(private var retryOnError: Boolean = true) {
    var result: T? = null
    /**
     * Set only after fetchData succeeds, so consumeIfActive does nothing until then.
     */
    private var active = false

    val isActive: Boolean
        get() = active

    abstract fun fetchData(): AsyncStream<Void>?
    abstract fun consumeData(): AsyncStream<Void>
    abstract fun hasData(): Boolean
    abstract fun onError(message: String)
    abstract fun consume(context: S?, showFailed: (() -> Unit)? = null)
    abstract fun consumeSync()

    open fun asyncConsume(showFailed: (() -> Unit)? = null) {}
    fun storeResult(fetchedObject: T) {
        result = fetchedObject
    }

    fun scheduleConsume() {
        // Without retry, a failed consume just deactivates the loader. Otherwise consuming is
        // re-queued on the executor.
        if (!retryOnError) {
            deactivate()
            return
        }
        ExecutorHolder.executor.execute { retryConsume(this) }
    }

    fun consumeNow() {
        // The synchronous consume runs first, then the async one if the loader is active.
        consumeSync()
        consumeIfActive()
    }

    /**
     * On success the loader is marked active and consumed at once. On failure, onAsyncError either
     * deactivates it or queues another fetch.
     */
    fun fetchWithRetry() {
        fetchData()
                ?.thenRun { markActive(this) }
                ?.exceptionally(ErrorHandler { onAsyncError(this, it) })
    }

    fun consumeIfActive() {
        if (active) {
            consumeData()
                    .thenAccept(ResultConsumer { invokeSafely(NoOpVoidConsumer, it) })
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

        private fun onAsyncError(loader: AdLoader<*, *>, throwable: Throwable): Void? {
            val message = throwable.message ?: "Internal error"
            loader.onError(message)
            throwable.printStackTrace()
            // This checks the cause, whereas onFetchError checks the throwable itself. A
            // ClientException cause is final.
            when (throwable.cause) {
                is ClientException -> loader.deactivate()
                else -> {
                    if (!loader.retryOnError) {
                        loader.deactivate()
                        return null
                    }
                    // Every non-client failure queues a fresh fetch while retryOnError holds.
                    ExecutorHolder.executor.execute { fetchAsync(loader) }
                }
            }
            return null
        }

        private fun fetchAsync(loader: AdLoader<*, *>) = loader.fetchWithRetry()
        private fun markActive(loader: AdLoader<*, *>) {
            loader.active = true
            loader.consumeIfActive()
        }

        private fun retryConsume(loader: AdLoader<*, *>) = loader.consumeIfActive()

        private fun onFetchError(loader: AdLoader<*, *>, throwable: Throwable): Void? {
            when (throwable) {
                is AdapterUnsupportedException, is ClientException -> {
                    Logger.instance.info("Adivery hard exception")
                    loader.deactivate()
                }
                else -> {
                    Logger.instance.error("fetch error", throwable)
                    loader.scheduleConsume()
                }
            }
            return null
        }
    }
}
