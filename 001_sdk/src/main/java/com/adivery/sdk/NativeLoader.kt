/*
 * Loads a native ad from a single network for AdRace. It wraps the caller's callback in
 * CallbackRegistry under the network id and closes any open placement on the adapter first. It
 * then requests a "NATIVE" ad, with the ad object built by adapter.createNative().
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.sdk.PlacementAdRequest.NetworkConfig

class NativeLoader(adivery: AdiverySdk) : AdRace<NativeAdEventCallback, NativeAd>(adivery) {
    private val callbackRegistry = CallbackRegistry()
    override fun loadNetworkAd(
            context: Context,
            placementId: String,
            adNetwork: NetworkConfig,
            adapter: NetworkAdapter,
            callback: NativeAdEventCallback
    ) {
        val wrapper = callbackRegistry.wrap(callback, adNetwork.id)
        adapter.closePlacement(placementId)
        adapter.requestAd(
                context,
                placementId,
                "NATIVE",
                adNetwork,
                wrapper,
                { adapter.createNative() },
                { })
    }

}
