/*
 * Connects a network's rewarded load routine to the generic load task. createLoadTask wraps the
 * caller's callback in LoaderGuardedCallback, which drops every event once the task is inactive.
 * On a successful load, the callback hears of it before the task is marked successful.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class RewardedLoaderBase : NetworkAdLoader<RewardedCallback>() {

    var rewardEarned: Boolean = false

    /**
     * The callback must be a RewardedCallback. Any other AdiveryCallback makes this cast throw
     * when the task body runs, not when the task is created.
     */
    override fun createLoadTask(context: Context, params: JSONObject, callback: AdiveryCallback, dbId : Long?) : AdLoadTask {
        return AdLoadTask { adLoader ->
            load(context, params, LoaderGuardedCallback(adLoader, callback as RewardedCallback), dbId)
        }
    }

    // Forwards events to the callback only while the loader still accepts them
    class LoaderGuardedCallback(private val adLoader: AdLoadTask, private val callback: RewardedCallback) : RewardedCallback() {

        override fun onAdLoaded(ad: AdNetworkBase) {

            if (adLoader.isActive) {
                callback.onAdLoaded(ad)
                adLoader.notifySuccess()
            }
        }

        override fun onAdLoadFailed(reason: String) {
            // A load failure goes only to the task and is never forwarded to the wrapped callback.
            if (adLoader.isActive) {
                adLoader.notifyFailure(reason)
            }
        }

        override fun onAdShown() {

            if (adLoader.isActive) {
                callback.onAdShown()
            }
        }

        override fun onAdShowFailed(reason: String) {

            if (adLoader.isActive) {
                callback.onAdShowFailed(reason)
            }
        }

        override fun onAdClicked() {

            if (adLoader.isActive) {
                callback.onAdClicked()
            }
        }

        override fun onDismissed(isRewarded: Boolean) {

            if (adLoader.isActive) {
                callback.onDismissed(isRewarded)
            }
        }

    }

}
