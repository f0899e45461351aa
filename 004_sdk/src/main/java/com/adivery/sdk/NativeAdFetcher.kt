/*
 * Adapts native ad loading to the AdRequestBase request contract. request returns an AdLoadTask
 * whose body calls the subclass's load with a NativeCallbackWrapper. Through that wrapper, results
 * reach the caller only while the task is active.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class NativeAdFetcher : AdRequestBase<AdiveryNativeCallback>() {
    override fun request(
        context: Context,
        params: JSONObject,
        callback: AdiveryNativeCallback,
        dbId: Long?
    ): AdLoadTask {
        return loadNativeAd(context, params, callback, dbId)
    }

    fun loadNativeAd(
        context: Context,
        params: JSONObject,
        callback: AdiveryNativeCallback,
        dbId: Long?
    ): AdLoadTask {
        return AdLoadTask { adLoader ->
            load(context, params, NativeCallbackWrapper(adLoader, callback), dbId)
        }
    }

}
