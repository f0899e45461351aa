/*
 * A consumer that accepts a nullable Void and does nothing.
 */
package com.adivery.sdk

object NoOpVoidConsumer : (Void?) -> Unit {
    @Suppress("UNUSED_PARAMETER", "FunctionOnlyReturningConstant")
    override fun invoke(param: Void?) = Unit
}
