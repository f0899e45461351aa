package com.adivery.sdk

/**
 * Defaults let callers pass only a message; statusCode falls back to zero.
 */
class AdiveryException3(message: String?, cause: Throwable? = null, statusCode: Int = 0) : AdiveryException2(message, cause, statusCode)
