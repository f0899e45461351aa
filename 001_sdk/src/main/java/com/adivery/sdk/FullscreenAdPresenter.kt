package com.adivery.sdk

import android.app.Activity

internal class FullscreenAdPresenter(activity: Activity, adObject: AdObject<out AdCallback>) : AdEvents(), AdContentView.AdViewCallback {

    private var adView: AdContentView? = null
    private val adObject = adObject
    private val activity = activity

    /**
     * The ad view becomes the activity's entire content. onClose finishes the activity, and
     * onDestroy forwards to this view.
     */
    override fun onPrepare() {
        val view = AdContentView(activity, adObject, this, null, 0)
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
        adView?.onDestroy()
    }

    override fun onClose() {
        activity.finish()
    }

}
