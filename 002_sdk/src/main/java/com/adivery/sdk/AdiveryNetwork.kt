/*
 * Network base whose only added behavior is the name ADIVERY.
 */
package com.adivery.sdk

abstract class AdiveryNetwork : AdNetworkBase() {
    override fun getName(): String = "ADIVERY"
}
