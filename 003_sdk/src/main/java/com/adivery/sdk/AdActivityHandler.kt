package com.adivery.sdk

import android.app.Activity

internal class AdActivityHandler(private val activity: Activity, private val adObject: AdObject<out AdModel>) : BaseActivityHandler(), AdView.Listener {
    private var adView: AdView? = null

    override fun showAd() {
        // Replaces the activity's whole content view; refreshView does nothing before this runs.
        adView = AdView(activity, adObject, this, null, null)
        activity.setContentView(adView)
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onDestroy() {
    }

    override fun refreshView() {
        if (adView != null)
            adView!!.refresh()
    }

    override fun closeActivity() {
        activity.finish()
    }

}
