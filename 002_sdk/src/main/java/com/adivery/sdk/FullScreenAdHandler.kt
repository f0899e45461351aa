/*
 * Shows a full-screen ad as the content of the given Activity and finishes that Activity when the
 * ad ends. onShow must run first to build the AdSandboxView. Until then a back press skips the
 * view and goes straight to the close callback.
 */
package com.adivery.sdk

import android.app.Activity

class FullScreenAdHandler(val activity: Activity, val adObject: AdObject<out DefaultAdiveryCallback>) : AdEventHandler(),
    AdSandboxView.SandboxCloseListener {

    val callback = adObject.callback
    var adView: AdSandboxView? = null

    override fun onShow() {
        adView = AdSandboxView(activity, adObject, this, null, null)
        activity.setContentView(adView)
    }    

    override fun onResume() {
        // empty
    }

    override fun onPause() {
        // empty
    }

    override fun onHide() {
        // empty
    }

    override fun onDestroy() {
        // empty
    }

    override fun onRefresh() {
        // empty
    }

    override fun onFinished() {
        activity.finish()
    }

    fun onBackPressed() {
        val view = adView
        if (view != null) {
            view.notifyBackPressed()
        } else {
            dispatchCallback()
        }
    }

    /**
     * Reports the close according to the callback type, with rewarded callbacks told no reward was
     * earned, then finishes the activity. A callback of neither type finishes nothing.
     */
    fun dispatchCallback() {
        if (callback is InterstitialCallback) {
            callback.onAdClosed()
            onFinished()
        } else if (callback is RewardedCallback) {
            callback.onDismissed(false)
            onFinished()
        } else if (callback is InterstitialCallback) {
            callback.onAdClosed()
            onFinished()
        }
    }
}
