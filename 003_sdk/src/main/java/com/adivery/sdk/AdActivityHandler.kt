/*
 * Shows an ad inside a host activity. On show it makes a sandbox view the activity's content,
 * reloads that view on refresh, and finishes the activity once the ad is finished.
 */
package com.adivery.sdk

import android.app.Activity

internal class AdActivityHandler(private val activity: Activity, private val adObject: AdObject<*>) : AdEventHandler(), AdSandboxView.SandboxCloseListener {
    private var adView: AdSandboxView? = null

    override fun onShow() {
        // Replaces the activity's whole content view; onRefresh does nothing before this runs.
        adView = AdSandboxView(activity, adObject, this, null, null)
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

    /**
     * Ends the host activity, so the ad closes with it.
     */
    override fun onFinished() {
        activity.finish()
    }

}
