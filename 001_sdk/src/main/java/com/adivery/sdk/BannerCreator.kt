/*
 * Wraps a network's banner loadAd in an AdLoaderHandle, forwarding events to the caller's
 * BannerAdCallback only while the handle isRunning. A loaded view is handed to the caller and then
 * marks the handle successful.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View
import org.json.JSONObject

abstract class BannerCreator : NetworkLoader<BannerAdCallback>() {
    override fun request(context: Context, params: JSONObject, callback: BannerAdCallback): AdLoaderHandle {
        return AdLoaderHandle {
            loadAd(context, params, object : BannerAdCallback() {
                override fun onAdViewLoaded(adView: View) {
                    if (it.isRunning) {
                        callback.onAdViewLoaded(adView)
                        it.notifySuccess()
                    }
                }

                // A load failure goes only to the handle; callback.onAdLoadFailed is not called
                // from here.
                override fun onAdLoadFailed(reason: String) {
                    if (it.isRunning) {
                        it.notifyFailure(reason)
                    }
                }

                override fun onAdShowFailed(reason: String) {
                    if (it.isRunning) {
                        // Unlike in AppOpenCreator, a show failure here does not fail the
                        // loader.
                        callback.onAdShowFailed(reason)
                    }
                }

                override fun onAdClicked() {
                    if (it.isRunning) {
                        callback.onAdClicked()
                    }
                }
            })
        }
    }
}
