/*
 * An IllegalArgumentException subtype, visible inside the module, that passes only its message to
 * its parent.
 */
package com.adivery.sdk

internal class ArgumentValidationException(message: String) : IllegalArgumentException(message)
