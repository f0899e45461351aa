/*
 * Builds and loads one AdMob banner per call. It sizes an AdView from the BannerSize given at
 * construction and routes its events through a BannerAdListener.
 */
package com.adivery.sdk

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import org.json.JSONException
import org.json.JSONObject

internal class BannerAdProvider(private val bannerSize: BannerSize) : BannerCreator() {
    
    override fun loadAd(context: Context, network: JSONObject, callback: BannerAdCallback) {
        val unitId: String
        try {
            unitId = network.getString("ad_unit_id")
        } catch (e: JSONException) {
            callback.onAdLoadFailed("AdMob: ad_unit_id is invalid.")
            return
        }
        val view = AdView(context)
        view.setAdSize(bannerSize.toAdSize())
        view.setAdUnitId(unitId)
        val adRequest = AdRequest.Builder().build()
        // The listener is attached before loadAd so that no load result can be missed.
        view.setAdListener(BannerAdListener(callback, view))
        view.loadAd(adRequest)
    }

}
