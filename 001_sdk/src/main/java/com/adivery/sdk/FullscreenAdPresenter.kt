/*
 * Fullscreen presenter that replaces the activity's content with an AdSandboxView for the ad. It
 * destroys that view in onDestroy and finishes the activity when onFinished is called.
 */
package com.adivery.sdk

import android.app.Activity

internal abstract class FullscreenAdPresenter(activity: Activity, adObject: AdObject<*>) : AdEvents(), AdSandboxView.SandboxCloseListener {

    private var adView: AdSandboxView? = null
    private val adObject = adObject
    private val activity = activity

    override fun onPrepare() {
        val view = AdSandboxView(activity, adObject, this, null, null)
        this.adView = view
        activity.setContentView(view)
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    override fun onPause() {
    }

    override fun onDestroy() {
        adView?.destroy()
    }

    override fun onFinished() {
        activity.finish()
    }

}
