/*
 * SDK error type: an AdRequestException with a message and an optional cause.
 */
package com.adivery.sdk

class SdkException(message: String?, cause: Throwable? = null) :
    AdRequestException(message, cause)
