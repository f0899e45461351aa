/*
 * Builds the SDK's future on CompletableFuture. Overrides narrow the return types of the standard
 * chaining methods, onSuccess and onFailure attach side-effect handlers and hand back the same
 * future, and companion factories start work asynchronously or combine futures. Calls made without
 * an executor use CompletableFuture's default async executor, which this class does not override.
 */
package com.adivery.sdk

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.Supplier

/**
 * The SDK's future: a CompletableFuture whose chained stages are AdFutures too. Failure handlers
 * get the failure as CompletableFuture reports it, so a failed stage's cause is its `cause`.
 */
open class AdFuture<T> : CompletableFuture<T>() {

    /**
     * CompletableFuture creates every dependent stage through this method, so returning AdFuture
     * here is what lets the casts in the overrides below succeed.
     */
    override fun <U> newIncompleteFuture(): AdFuture<U> = AdFuture()

    override fun <U> thenApply(fn: Function<in T, out U>): AdFuture<U> = super.thenApply(fn) as AdFuture<U>

    override fun <U> thenApplyAsync(fn: Function<in T, out U>): AdFuture<U> = super.thenApplyAsync(fn) as AdFuture<U>

    override fun <U> thenApplyAsync(fn: Function<in T, out U>, executor: Executor): AdFuture<U> =
        super.thenApplyAsync(fn, executor) as AdFuture<U>

    override fun thenAccept(action: Consumer<in T>): AdFuture<Void?> = super.thenAccept(action) as AdFuture<Void?>

    override fun thenAcceptAsync(action: Consumer<in T>): AdFuture<Void?> = super.thenAcceptAsync(action) as AdFuture<Void?>

    override fun thenRun(action: Runnable): AdFuture<Void?> = super.thenRun(action) as AdFuture<Void?>

    override fun exceptionally(fn: Function<Throwable, out T>): AdFuture<T> =
        super.exceptionally(fn) as AdFuture<T>

    override fun completeAsync(supplier: Supplier<out T>): AdFuture<T> = super.completeAsync(supplier) as AdFuture<T>

    override fun completeAsync(supplier: Supplier<out T>, executor: Executor): AdFuture<T> =
        super.completeAsync(supplier, executor) as AdFuture<T>

    fun <U> then(fn: Function<in T, out U>): AdFuture<U> = thenApply(fn)

    fun onSuccess(action: Consumer<in T>): AdFuture<T> {
        // The stage that whenComplete returns is dropped and this future is returned, so further
        // calls attach to the same future. An exception thrown by action only fails the dropped
        // stage.
        whenComplete { value, error -> if (error == null) action.accept(value) }
        return this
    }

    fun onFailure(action: Consumer<Throwable>): AdFuture<T> {
        whenComplete { _, error -> if (error != null) action.accept(error) }
        return this
    }

    /**
     * Blocks the caller. Failures surface as unchecked CompletionException or
     * CancellationException, not the checked ExecutionException that get throws.
     */
    fun await(): T = join()

    companion object {

        // A null runnable still gives a future that completes asynchronously with null.
        fun runAsync(runnable: Runnable?): AdFuture<Void?> = AdFuture<Void?>().completeAsync { runnable?.run(); null }

        fun runAsync(runnable: Runnable?, executor: Executor): AdFuture<Void?> =
            AdFuture<Void?>().completeAsync({ runnable?.run(); null }, executor)

        fun <T> supplyAsync(supplier: Supplier<T>): AdFuture<T> = AdFuture<T>().completeAsync(supplier)

        fun <T> supplyAsync(supplier: Supplier<T>, executor: Executor): AdFuture<T> =
            AdFuture<T>().completeAsync(supplier, executor)

        fun <T> submit(supplier: Supplier<T>): AdFuture<T> = supplyAsync(supplier)

        fun execute(runnable: Runnable, executor: Executor): AdFuture<Void?> = runAsync(runnable, executor)

        fun <T> completedFuture(value: T): AdFuture<T> = AdFuture<T>().also { it.complete(value) }

        // Completes with null only once every input has completed successfully, and at once when
        // none are given. If any input fails, it completes exceptionally with the error that
        // CompletableFuture.allOf reports.
        fun allOf(vararg futures: CompletionStage<*>): AdFuture<Void?> {
            val all = AdFuture<Void?>()
            CompletableFuture.allOf(*futures.map { it.toCompletableFuture() }.toTypedArray())
                .whenComplete { _, error -> if (error == null) all.complete(null) else all.completeExceptionally(error) }
            return all
        }

        fun all(vararg futures: CompletionStage<*>): AdFuture<Void?> = allOf(*futures)

        fun delayedExecutor(delay: Long, unit: TimeUnit): Executor = CompletableFuture.delayedExecutor(delay, unit)
    }
}
