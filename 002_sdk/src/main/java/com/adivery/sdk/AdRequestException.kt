/*
 * Unchecked ad-request failure carrying an optional cause and a status code, default 0.
 */
package com.adivery.sdk

open class AdRequestException @JvmOverloads constructor (
        message: String?, cause: Throwable? = null, val statusCode: Int = 0) : RuntimeException(message, cause) {
    companion object {

    }
}
