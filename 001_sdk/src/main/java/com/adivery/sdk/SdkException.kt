package com.adivery.sdk

/**
 * SDK-level failure; the cause is optional and defaults to null.
 */
class SdkException(message: String?, cause: Throwable? = null) :
    AdiveryException2(message, cause)
