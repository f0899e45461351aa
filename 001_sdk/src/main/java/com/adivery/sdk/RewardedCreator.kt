/*
 * Adapts a subclass's loadAd into request: the returned handle, when it runs, calls loadAd with a
 * GuardedAdCallback tied to that same handle.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class RewardedCreator: NetworkLoader<RewardedAdEventCallback>() {
    var rewarded = false
    override fun request(context: Context, params: JSONObject, callback: RewardedAdEventCallback): AdLoaderHandle {
        return AdLoaderHandle { adLoader ->
            loadAd(
                context, params,
                GuardedAdCallback(adLoader, callback)
            )
        }
    }

}
