package com.adivery.sdk

import android.content.Context
import android.view.View
import org.json.JSONObject

/**
 * Every callback is forwarded only while the AdLoadTask is active.
 */
abstract class BannerAdapter : AdRequestBase<AdiveryBannerCallback>() {

    override fun request(
        context: Context,
        params: JSONObject,
        callback: AdiveryBannerCallback,
        dbId: Long?
    ): AdLoadTask {
        return AdLoadTask { adLoader -> load(context, params, BannerCallbackWrapper(adLoader, callback), dbId) }
    }

    private class BannerCallbackWrapper(
        private val adLoader: AdLoadTask,
        private val innerCallback: AdiveryBannerCallback
    ) : AdiveryBannerCallback() {

        override fun onAdLoaded(adView: View) {
            if (adLoader.isActive) {
                innerCallback.onAdLoaded(adView)
                // notifySuccess() runs only after the view has reached the inner callback.
                adLoader.notifySuccess()
            }
        }

        override fun onAdLoadFailed(reason: String) {
            if (adLoader.isActive) {
                // Load failures go to adLoader.notifyFailure and are never passed to innerCallback.
                adLoader.notifyFailure(reason)
            }
        }

        override fun onAdShowFailed(reason: String) {
            if (adLoader.isActive) {
                innerCallback.onAdShowFailed(reason)
            }
        }

        override fun onAdClicked() {
            if (adLoader.isActive) {
                innerCallback.onAdClicked()
            }
        }
    }
}
