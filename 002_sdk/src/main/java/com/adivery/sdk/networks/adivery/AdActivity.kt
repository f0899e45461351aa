/*
 * show() stores the ad in the static pendingAd before starting the activity, and onCreate takes it
 * and clears it. A second show before onCreate runs replaces the first ad. After onCreate, the
 * activity passes its lifecycle events to the chosen handler.
 */
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.adivery.sdk.AdEventHandler
import com.adivery.sdk.AdObject
import com.adivery.sdk.DefaultAdiveryCallback
import com.adivery.sdk.FullScreenAdHandler
import com.adivery.sdk.VideoAdView

/**
 * Hosts a full-screen Adivery ad: a video ad in VideoAdView, any other ad in FullScreenAdHandler.
 */
class AdActivity : Activity() {

    private var handler: AdEventHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val ad = pendingAd as AdObject<out DefaultAdiveryCallback>?
        pendingAd = null
        if (ad == null) {
            finish()
            return
        }
        // The presence of a "video" key in the ad's media picks the handler.
        handler = if (ad.media.has("video")) VideoAdView(this, ad) else FullScreenAdHandler(this, ad)
        handler?.onShow()
    }

    // VideoAdView suspends playback in onHide and resumes it in onResume.
    override fun onPause() {
        super.onPause()
        handler?.onHide()
    }

    override fun onResume() {
        super.onResume()
        handler?.onResume()
    }

    override fun onDestroy() {
        handler?.onDestroy()
        super.onDestroy()
    }

    /**
     * super is not called, so back does nothing unless the handler is a FullScreenAdHandler.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        (handler as? FullScreenAdHandler)?.onBackPressed()
    }

    companion object {
        private var pendingAd: AdObject<*>? = null

        fun show(context: Context, adObject: AdObject<*>) {
            pendingAd = adObject
            val intent = Intent(context, AdActivity::class.java)
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
