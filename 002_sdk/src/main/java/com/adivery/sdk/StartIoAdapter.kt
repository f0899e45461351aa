/*
 * Plugs the StartIO SDK into the ad framework for full-page interstitial and rewarded video ads.
 * onAttached reads app_id, an optional mediation_url and a local flag from params, sets the shared
 * URL and proxy values, and then initialises the SDK. Each loader creates a StartAppAd, and its
 * event listener turns a received ad into an AdNetworkBase wrapper that it passes to the callback.
 * Showing that wrapper attaches a display listener that forwards shown, clicked, hidden and failed
 * events. For rewarded video, a video listener marks the display listener so the dismissal reports
 * whether the reward was earned.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.mediation.StartIOURL
import com.adivery.mediation.URL
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import org.json.JSONObject

class StartIoAdapter : AdBase("StartIO", "com.startapp.sdk.adsbase.StartAppSDK") {

    override fun onAttached() {
        var local = params.optBoolean("local")
        var appId = params.optString("app_id")

        // An empty app_id returns before any shared setting is touched, so the mediation URL, the
        // proxy flag and the SDK all stay as they were.
        if (appId.isEmpty()) {
            AdiveryLogger.logDebug("StartIO init failed: not app_id found")
            return
        }
        var mediationUrl=params.optString( "mediation_url")
        // An empty mediation_url leaves the shared URL.MEDIATION_URL at its previous value instead
        // of clearing it.
        if (mediationUrl.isNotEmpty()) {
            URL.MEDIATION_URL=mediationUrl
        }
        // optBoolean yields false when "local" is absent, so a missing flag turns the proxy off.
        StartIOURL.useProxy=local
        StartAppSDK.init(application, appId)
        StartAppSDK.enableReturnAds(false)
    }

    override fun setLoggingEnabled(loggingEnabled: Boolean) {
    }

    override fun fetchAd(
        context: Context,
        adivery: SdkCore,
        placementId: String,
        placementType: String,
        response: AdNetworks.AdResponse?,
        count: Int
    ): AdFuture<AdNetworks.AdResponse?> {
        // This network does no server fetch, so the returned future completes with a null
        // response.
        return AdFuture.supplyAsync { null }
    }

    override fun resolveNetworkId(placementId: String, network: AdNetworks.Network): String {
        // The network argument is ignored. For example, placement "abc" becomes "startIO:abc".
        return "startIO:$placementId"
    }


    override fun createStaticInterstitial(): InterstitialLoaderBase {
        return object : InterstitialLoaderBase() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: InterstitialCallback,
                dbId: Long?
            ) {
                // Each load creates a fresh StartAppAd. The same instance goes into the listener
                // so that the wrapper later shows the ad this call loaded.
                val ad = StartAppAd(context)
                ad.loadAd(
                    StartAppAd.AdMode.FULLPAGE, null,
                    FullPageEventListener(
                        callback,
                        ad,
                        this@StartIoAdapter
                    )
                )
            }
        }
    }

    override fun createRewardedInterstitial(): RewardedLoaderBase {
        // This re-applies onAttached's URL and proxy settings whenever a rewarded loader is
        // created. Unlike onAttached, no app_id check gates it.
        var mediationUrl=params.optString( "mediation_url")
        if (mediationUrl.isNotEmpty()) {
            URL.MEDIATION_URL=mediationUrl
        }
        StartIOURL.useProxy= params.optBoolean("local")
        return object : RewardedLoaderBase() {
            override fun load(
                context: Context,
                params: JSONObject,
                callback: RewardedCallback,
                dbId: Long?
            ) {
                val ad = StartAppAd(context)
                ad.loadAd(
                    StartAppAd.AdMode.REWARDED_VIDEO,
                    null,RewardedEventListener(
                        callback,
                        ad,
                        this@StartIoAdapter
                    )
                )
            }
        }
    }

    private class FullPageEventListener(
        private val callback: InterstitialCallback,
        private val startAppAd: StartAppAd,
        private val adapter: StartIoAdapter
    ) : com.startapp.sdk.adsbase.adlisteners.AdEventListener {
        override fun onReceiveAd(ad: Ad) {
            // The received Ad argument is unused. The wrapper acts on startAppAd, and its isReady
            // value drives isAvailable.
            this.callback.onAdLoaded(FullPageAd(startAppAd, callback, adapter))
        }

        override fun onFailedToReceiveAd(ad: Ad?) {
            AdiveryLogger.logDebug("StartIO failed to load ad: ${ad?.errorMessage}")
            // When ad is null, the safe call makes the template read "StartIO failed to load ad:
            // null".
            this.callback.onAdLoadFailed("StartIO failed to load ad: ${ad?.errorMessage}")
        }

    }

    private class FullPageAd(
        private val startAppAd: StartAppAd,
        private val callback: InterstitialCallback,
        private val adapter: StartIoAdapter
    ) : AdNetworkBase() {
        /**
         * The showFailed lambda is not invoked here. A failed show reaches the callback only
         * through adNotDisplayed.
         */
        override fun show(showFailed: (() -> Unit)?) {
            startAppAd.showAd(FullPageDisplayListener(callback))
        }

        override fun getName(): String {
            return adapter.key
        }

        override fun isAvailable(): Boolean {
            return startAppAd.isReady
        }

    }

    private class FullPageDisplayListener(private val callback: InterstitialCallback) :
        AdDisplayListener {
        override fun adHidden(ad: Ad?) {
            // A hidden event is reported as onAdClosed, which carries no reward information for
            // interstitials.
            callback.onAdClosed()
        }

        override fun adDisplayed(ad: Ad?) {
            callback.onAdShown()
        }

        override fun adClicked(ad: Ad?) {
            callback.onAdClicked()
        }

        override fun adNotDisplayed(ad: Ad?) {
            callback.onAdShowFailed("Startio show ad faild: ${ad?.errorMessage}")
        }

    }

    private class RewardedEventListener(
        private val callback: RewardedCallback,
        private val startAppAd: StartAppAd,
        private val adapter: StartIoAdapter
    ) : com.startapp.sdk.adsbase.adlisteners.AdEventListener {

        override fun onReceiveAd(ad: Ad) {
            // This wraps the same StartAppAd that loaded, so show and isAvailable act on the
            // loaded instance.
            this.callback.onAdLoaded(RewardedVideoAd(startAppAd, callback, adapter))
        }

        override fun onFailedToReceiveAd(ad: Ad?) {
            AdiveryLogger.logDebug("StartIO failed to load ad: ${ad?.errorMessage}")
            this.callback.onAdLoadFailed("StartIO failed to load ad: ${ad?.errorMessage}")
        }

    }

    private class RewardedVideoAd(
        private val startAppAd: StartAppAd,
        private val callback: RewardedCallback,
        private val adapter: StartIoAdapter
    ) : AdNetworkBase() {
        override fun show(showFailed: (() -> Unit)?) {
            // A new listener per show means watched starts false on every display attempt.
            val listener = RewardedDisplayListener(callback)
            // A completed video grants the reward, reported when the ad is hidden.
            startAppAd.setVideoListener { listener.watched = true }
            startAppAd.showAd(listener)
        }

        override fun getName(): String {
            return adapter.key
        }

        override fun isAvailable(): Boolean {
            return startAppAd.isReady
        }

    }

    private class RewardedDisplayListener(private val callback: RewardedCallback) :
        com.startapp.sdk.adsbase.adlisteners.AdDisplayListener {
        /**
         * This flag stays false unless the video listener fires before the ad is hidden. For
         * example, an ad closed before the video completes dismisses with false.
         */
        var watched = false

        override fun adHidden(ad: Ad?) {
            // The reward decision depends entirely on watched at the moment the ad is hidden.
            callback.onDismissed(watched)
        }

        override fun adDisplayed(ad: Ad?) {
            callback.onAdShown()
        }

        override fun adClicked(ad: Ad?) {
            callback.onAdClicked()
        }

        override fun adNotDisplayed(ad: Ad?) {
            // A failed display reaches the callback here, with null errorMessage text rendered as
            // "null".
            callback.onAdShowFailed("StartIO show ad failed: ${ad?.errorMessage}")
        }

    }
}
