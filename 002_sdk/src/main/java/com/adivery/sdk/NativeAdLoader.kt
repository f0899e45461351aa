/*
 * Loads native ads for one placement through a network adapter. The requested count and the
 * retryOnError flag are passed through to the adapter's stream.
 */
package com.adivery.sdk

import android.content.Context

class NativeAdLoader internal constructor(
    adivery: SdkCore,
    private val count: Int,
    private val retryOnError: Boolean
) : BaseAdLoader<AdiveryNativeCallback, NativeAd>(adivery) {
    private val callbackRegistry = NativeCallbackRegistry()
    override fun loadNetworkAd(
        context: Context,
        placementId: String,
        adNetwork: AdNetworks.Network,
        networkAdapter: AdBase,
        serverResponse: AdNetworks.AdResponse,
        callback: AdiveryNativeCallback,
        onAdLoadOrFailed: () -> Unit
    ) {
        val wrappedCallback = callbackRegistry.wrapCallback(callback, adNetwork.networkId)
        // Any earlier placement with this id is dropped first, so the new stream starts fresh.
        networkAdapter.removePlacement(placementId)
        // The stream's factory creates a native ad and calls onAdLoadOrFailed once that finishes.
        // The consumer always returns false.
        networkAdapter.createStream(context,
            placementId,
            "NATIVE",
            adNetwork,
            serverResponse,
            wrappedCallback,
            { networkAdapter.createNative { onAdLoadOrFailed() } },
            count, retryOnError, { _, _ -> false })

    }
}
