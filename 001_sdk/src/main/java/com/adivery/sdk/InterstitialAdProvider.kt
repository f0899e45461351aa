/*
 * Starts an AdMob interstitial load guarded by a timeout. The order is: parse ad_unit_id, post the
 * timeout on the main looper, build the InterstitialAd, and attach an InterstitialAdListener that
 * holds the same handler and runnable, so whichever event comes first cancels the timer.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import org.json.JSONException
import org.json.JSONObject

internal class InterstitialAdProvider : AdLoadHandler() {
    override fun loadAd(context: Context, network: JSONObject, callback: BaseAdCallback) {
        var adUnitId: String
        try {
            adUnitId = network.getString("ad_unit_id")
        } catch (e: JSONException) {
            // When the unit id is missing or invalid, the request fails at once and no timer is
            // posted.
            return callback.onAdLoadFailed("Admob: ad_unit_id is invalid.")
        }
        // The handler is bound to the main looper, so the timeout runs on the main thread whatever
        // thread called loadAd.
        val handler = Handler(Looper.getMainLooper())
        val runnable = Runnable { onInterstitialTimeout(callback) }
        // Fails the request if AdMob does not answer within 10 seconds
        handler.postDelayed(runnable, 10000L)
        val interstitialAd = InterstitialAd(context)
        interstitialAd.adUnitId = adUnitId
        interstitialAd.adListener =
            InterstitialAdListener(callback, handler, runnable, interstitialAd)
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    companion object {
        /**
         * Reports a failure only; it does not cancel the AdMob request that is still pending.
         */
        private fun onInterstitialTimeout(callback: BaseAdCallback) {
            callback.onAdLoadFailed("AdMob: time out")
        }
    }
}
