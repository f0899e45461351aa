/*
 * Starts one Mintegral interstitial load per call. Each call creates a new handler and attaches a
 * listener that reports back through callback. If placement_id or unit_id is missing or empty,
 * load returns and the callback never hears back.
 */
package com.adivery.sdk

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import org.json.JSONObject
import com.adivery.sdk.InterstitialLoaderBase as InterstitialLoader

class MintegralInterstitialLoader : InterstitialLoader() {
    override fun load(
        context: Context,
        params: JSONObject,
        callback: InterstitialCallback,
        dbId: Long?
    ) {
        val placementId = params.optString("placement_id", "")
        val unitId = params.optString("unit_id")
        if (placementId.isEmpty() || unitId.isEmpty()) {
            return
        }
        val interstitial = MBNewInterstitialHandler(context, placementId, unitId)
        interstitial.setInterstitialVideoListener(
            MintegralInterstitialListener(
                callback,
                interstitial
            )
        )
        interstitial.load()
    }
}
