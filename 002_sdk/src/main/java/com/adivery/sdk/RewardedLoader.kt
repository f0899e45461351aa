/*
 * Starts IronSource rewarded video loads in manual mode. If the adapter has not initialized, the
 * callback fails at once; otherwise a new RewardedListenerImpl bound to this loader receives the
 * result.
 */
package com.adivery.sdk

import android.content.Context
import com.ironsource.mediationsdk.IronSource
import org.json.JSONObject

class RewardedLoader(
    private val adapter: IronSourceAdapter
) : RewardedLoaderBase() {

    override fun load(
        context: Context,
        params: JSONObject,
        callback: RewardedCallback,
        dbId: Long?
    ) {
        if (!adapter.initialized) {
            callback.onAdLoadFailed("Ironsource not initialized")
            return
        }
        IronSource.setManualLoadRewardedVideo(RewardedListenerImpl(callback, this, adapter))
        IronSource.loadRewardedVideo()
    }
}
