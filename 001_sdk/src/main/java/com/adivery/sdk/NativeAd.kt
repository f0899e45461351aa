package com.adivery.sdk

/**
 * Internal constructor: only this module creates instances; subclasses remain possible.
 */
open class NativeAd internal constructor()
