package com.adivery.sdk

import android.content.Context
import android.view.View
import org.json.JSONObject
import com.adivery.sdk.AdLoadTask as AdLoader4

/**
 * Every callback is forwarded only while the AdLoader4 is active.
 */
abstract class BannerAdapter : AdRequestBase<AdiveryBannerCallback>() {

    override fun request(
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
