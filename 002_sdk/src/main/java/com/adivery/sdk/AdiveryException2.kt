package com.adivery.sdk

open class AdiveryException2 @JvmOverloads constructor (
        message: String?, cause: Throwable? = null, val statusCode: Int = 0) : RuntimeException(message, cause) {
    companion object {

    }
}
