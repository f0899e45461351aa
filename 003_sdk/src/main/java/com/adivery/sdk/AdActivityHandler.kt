package com.adivery.sdk

import android.app.Activity
import com.adivery.sdk.AdSandboxView as AdView

internal class AdActivityHandler(private val activity: Activity, private val adObject: AdObject<*>) : AdEventHandler(), AdView.SandboxCloseListener {
    private var adView: AdView? = null

    override fun onShow() {
        // Replaces the activity's whole content view; onRefresh does nothing before this runs.
        adView = AdView(activity, adObject, this, null, null)
        activity.setContentView(adView)
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onDestroy() {
    }

    override fun onHide() {
    }

    override fun onRefresh() {
        if (adView != null)
            adView!!.reload()
    }

    override fun onFinished() {
        activity.finish()
    }

}
