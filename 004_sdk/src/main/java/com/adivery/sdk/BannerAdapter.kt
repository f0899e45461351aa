package com.adivery.sdk

import android.content.Context
import android.view.View
import org.json.JSONObject

/**
 * Every callback is forwarded only while the AdLoader4 is active.
 */
abstract class BannerAdapter : AdRequestBase<AdiveryBannerCallback>() {

    override fun loadBanner(
        context: Context,
        params: JSONObject,
        callback: AdiveryBannerCallback,
        dbId: Long?
    ): AdLoader4 {
        return AdLoader4 { adLoader -> load(context, params, BannerCallbackWrapper(adLoader, callback), dbId) }
    }

    private class BannerCallbackWrapper(
        private val adLoader: AdLoader4,
        private val innerCallback: AdiveryBannerCallback
    ) : AdiveryBannerCallback() {

        override fun onAdLoaded(adView: View) {
            if (adLoader.isActive()) {
                innerCallback.onAdLoaded(adView)
                // complete() runs only after the view has reached the inner callback.
                adLoader.complete()
            }
        }

        override fun onAdLoadFailed(reason: String) {
            if (adLoader.isActive()) {
                // Load failures go to adLoader.fail and are never passed to innerCallback.
                adLoader.fail(reason)
            }
        }

        override fun onAdShowFailed(reason: String) {
            if (adLoader.isActive()) {
                innerCallback.onAdShowFailed(reason)
            }
        }

        override fun onAdClicked() {
            if (adLoader.isActive()) {
                innerCallback.onAdClicked()
            }
        }
    }
}
