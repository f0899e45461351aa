/*
 * Starts a banner load inside an AdLoadTask and hands the subclass's load a callback wrapped
 * around that task.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Banner counterpart of AppOpenLoaderBase. Results pass through BannerLoadCallbackWrapper.
 */
abstract class BannerProviderBase : NetworkAdLoader<AdiveryBannerCallback>() {
    open fun loadBanner(context: Context, params: JSONObject, callback: AdiveryBannerCallback, dbId: Long?): AdLoadTask {
        return AdLoadTask { loadTask ->
            load(context, params, BannerLoadCallbackWrapper(loadTask, callback), dbId)
        }
    }

    override fun createLoadTask(context: Context, params: JSONObject, callback: AdiveryCallback, dbId: Long?): AdLoadTask {
        // The generic callback is cast, so anything other than an AdiveryBannerCallback throws
        // ClassCastException here.
        return loadBanner(context, params, callback as AdiveryBannerCallback, dbId)
    }
}
