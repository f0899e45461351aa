package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

internal abstract class BaseAdLoader: NetworkLoader<RewardedAdCallback2>() {
    var active = false
    override fun load(context: Context, params: JSONObject, callback: RewardedAdCallback2): AdLoader {
        // Each load wraps the callback so that events stop reaching it once this AdLoader is no
        // longer running.
        return AdLoader { adLoader ->
            loadAd(
                context, params,
                GuardedAdCallback(adLoader, callback)
            )
        }
    }

}
