/*
 * An ad network base whose reported name is fixed to UNITYADS.
 */
package com.adivery.sdk

abstract class UnityAdsBase : AdNetworkBase() {
    override fun getName(): String =
        "UNITYADS"
}
