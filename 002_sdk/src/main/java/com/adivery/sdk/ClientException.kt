/*
 * Passes its message, optional cause and status code (0 by default) to AdRequestException
 * unchanged.
 */
package com.adivery.sdk

class ClientException(message: String?, cause: Throwable? = null, statusCode: Int = 0) : AdRequestException(message, cause, statusCode)
