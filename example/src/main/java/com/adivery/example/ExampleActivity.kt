/*
 * Drives the example's ads from one activity. The banner and native views in the layout load their
 * own ads, each with a printing listener. The full-screen placements are prepared here, and a
 * global listener shows them from its load and close callbacks. The shown set makes each loaded
 * interstitial or app-open placement show at most once for this activity instance.
 */
package com.adivery.example

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.adivery.sdk.Adivery
import com.adivery.sdk.AdiveryAdListener
import com.adivery.sdk.AdiveryBannerAdView
import com.adivery.sdk.AdiveryListener
import com.adivery.sdk.AdiveryNativeAdView

/**
 * Shows a banner and a native ad in its layout and prepares the full-screen ads. The interstitial
 * and the app-open ad are shown when loaded; the rewarded ad some seconds after the interstitial
 * is closed, since the SDK takes one show per ten seconds.
 */
class ExampleActivity : Activity() {

    /**
     * Holds the ids of placements already shown. add returns false for a repeat, so a second load
     * callback for the same id does not show the ad again.
     */
    private val shown = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_activity)
        findViewById<AdiveryBannerAdView>(R.id.example_banner).apply {
            setBannerAdListener(PrintingAdListener("example-banner"))
            loadAd()
        }
        findViewById<AdiveryNativeAdView>(R.id.example_native).apply {
            setListener(PrintingAdListener("example-native"))
            loadAd()
        }
        Adivery.setUserId("example-user")
        // Registered before the prepare calls below, so it is already in place when their loads
        // finish.
        Adivery.addGlobalListener(object : AdiveryListener() {
            override fun onInterstitialAdLoaded(placementId: String) {
                if (shown.add(placementId)) Adivery.showAd(placementId)
            }

            override fun onInterstitialAdClosed(placementId: String) {
                // Uses a delay of 11_000 ms on the main looper, one second more than the
                // ten-second spacing, so the rewarded show does not come too soon after the
                // interstitial.
                Handler(Looper.getMainLooper()).postDelayed({ Adivery.showAd(REWARDED) }, 11_000)
            }

            override fun onAppOpenAdLoaded(placementId: String) {
                if (shown.add(placementId)) Adivery.showAppOpenAd(this@ExampleActivity, placementId)
            }
        })
        Adivery.prepareInterstitialAd(this, INTERSTITIAL)
        Adivery.prepareRewardedAd(this, REWARDED)
        Adivery.prepareAppOpenAd(this, APP_OPEN)
    }

    /**
     * Prints each view callback tagged with the label it was built with, so banner and native
     * events can be told apart in the output.
     */
    private class PrintingAdListener(private val placementId: String) : AdiveryAdListener() {
        override fun onAdLoaded() = println("[$placementId] view loaded")
        override fun onAdShown() = println("[$placementId] view shown")
        override fun onAdClicked() = println("[$placementId] view clicked")
        override fun onError(reason: String) = println("[$placementId] view error: $reason")
    }

    companion object {
        const val INTERSTITIAL = "example-interstitial"
        const val REWARDED = "example-rewarded"
        const val APP_OPEN = "example-app-open"
    }
}
