/*
 * Turns a network's app-open loadAd into an AdLoaderHandle. The lambda receives the handle as it,
 * and each event from loadAd reaches the caller's AppOpenCallback only while that handle reports
 * isRunning. Events arriving after that are dropped.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class AppOpenCreator : NetworkLoader<AppOpenCallback>() {
    override fun request(
        context: Context,
        params: JSONObject,
        callback: AppOpenCallback
    ): AdLoaderHandle {
        return AdLoaderHandle {
            loadAd(context, params, object : AppOpenCallback() {
                override fun onAdClicked() {
                    if (it.isRunning) {
                        callback.onAdClicked()
                    }
                }

                override fun onAdClosed() {
                    if (it.isRunning) {
                        callback.onAdClosed()
                    }
                }

                override fun onAdLoaded(appOverlay: ShowAction) {
                    if (it.isRunning) {
                        callback.onAdLoaded(appOverlay)
                        // Success is reported to the handle only after the caller has received the
                        // ShowAction.
                        it.notifySuccess()
                    }
                }

                override fun onAdLoadFailed(reason: String) {
                    if (it.isRunning) {
                        callback.onAdLoadFailed(reason)
                        it.notifyFailure(reason)
                    }
                }

                // Both load failures and show failures are passed to the caller and also mark the
                // handle failed with the same reason.
                override fun onAdShowFailed(reason: String) {
                    if (it.isRunning) {
                        callback.onAdShowFailed(reason)
                        it.notifyFailure(reason)
                    }
                }

                override fun onAdShown() {
                    if (it.isRunning) {
                        callback.onAdShown()
                    }
                }
            })
        }
    }
}
