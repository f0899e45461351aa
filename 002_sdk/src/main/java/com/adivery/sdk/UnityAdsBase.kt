package com.adivery.sdk

internal abstract class UnityAdsBase : AdNetworkBase() {
    /**
     * Every Unity Ads adapter subclass reports this fixed network name.
     */
    override val name: String
        get() = "UNITYADS"
}
