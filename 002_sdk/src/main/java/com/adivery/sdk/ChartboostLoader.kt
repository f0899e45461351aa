/*
 * Begins a Chartboost rewarded-video load for one location, taken from ad_unit_id. The delegate is
 * registered before caching is requested, so cache results for that location reach the caller's
 * callback.
 */
package com.adivery.sdk

import android.content.Context
import com.chartboost.sdk.Chartboost
import org.json.JSONObject

class ChartboostLoader(private val network: ChartboostRewardedAdapter) : RewardedLoaderBase() {
    override fun load(
        context: Context,
        params: JSONObject,
        callback: RewardedCallback,
        dbId: Long?
    ) {
        // optString gives an empty string when the key is absent, so a missing key and an empty
        // value both fail below.
        val location = params.optString("ad_unit_id")
        // An absent or empty ad_unit_id fails the load.
        if (location.isEmpty()) {
            callback.onAdLoadFailed("Chartboost: ad_unit_id is invalid.")
            return
        }
        val delegate = ChartboostRewardedDelegate(location, callback, this, network)
        Chartboost.setDelegate(delegate)
        Chartboost.cacheRewardedVideo(location)
    }
}
