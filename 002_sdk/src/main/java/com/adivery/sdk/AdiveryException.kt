/*
 * An IllegalArgumentException subclass, so handlers catching IllegalArgumentException also catch
 * it.
 */
package com.adivery.sdk

class AdiveryException(message: String) : IllegalArgumentException(message)
