/*
 * Loads AdMob rewarded ads for the adapter. The steps run in order: the context must be an
 * Activity, then ad_unit_id must parse, then a 10-second timeout is posted on the main looper.
 * After that a RewardedAd is created with two listeners. RewardedLoadListener handles the load
 * result, and RewardedCallbackListener handles show-time events and the reward. Both listeners
 * share the handler and timeout runnable so either can cancel the timer.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import org.json.JSONException
import org.json.JSONObject

internal class RewardedAdProvider(private val adapter: AdmobAdapter) : RewardedCreator() {
    public override fun loadAd(context: Context, network: JSONObject, callback: RewardedAdEventCallback) {
        // The Activity check runs first, so RewardedShower's later cast of this context to
        // Activity holds for ads created here.
        if (context !is Activity) {
            AdLogger.debug("AdMobAdapter: Rewarded ads require passing an Activity as Context parameter")
            callback.onAdLoadFailed("AdMob: Rewarded ads require passing an Activity as Context parameter.")
            return
        }
        val unitId: String
        try {
            unitId = network.getString("ad_unit_id")
        } catch (e: JSONException) {
            // An invalid unit id fails before any timer is posted.
            callback.onAdLoadFailed("Admob: ad_unit_id is invalid.")
            return
        }
        val handler = Handler(Looper.getMainLooper())
        val timeOut = Runnable { onRewardedTimeout(callback) }
        // Fails the request if AdMob does not answer within 10 seconds
        handler.postDelayed(timeOut, 10000L)
        val rewardedAd = RewardedAd(context, unitId)
        // This listener receives the provider so it can set the rewarded flag, and the adapter so
        // it can find the placement by unit id.
        val rewardedAdCallback = RewardedCallbackListener(
            callback,
            this,
            adapter,
            unitId,
            handler,
            timeOut
        )
        // The load listener carries the show-time listener through to RewardedShower, which passes
        // it to show().
        val rewardedAdLoadCallback = RewardedLoadListener(
            handler,
            timeOut,
            callback,
            rewardedAd,
            context,
            rewardedAdCallback
        )
        rewardedAd.loadAd(AdRequest.Builder().build(), rewardedAdLoadCallback)
    }

    companion object {
        /**
         * Reports a failure only; the AdMob load itself is not cancelled.
         */
        private fun onRewardedTimeout(callback: RewardedAdEventCallback) {
            callback.onAdLoadFailed("AdMob: time out")
        }
    }

}
