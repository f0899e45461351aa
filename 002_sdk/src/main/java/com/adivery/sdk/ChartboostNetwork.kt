/*
 * Network base whose only added behavior is the name CHARTBOOST.
 */
package com.adivery.sdk

abstract class ChartboostNetwork: AdNetworkBase() {
    override fun getName(): String = "CHARTBOOST"
}
