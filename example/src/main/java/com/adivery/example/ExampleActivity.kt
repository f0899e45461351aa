package com.adivery.example

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.adivery.sdk.Adivery
import com.adivery.sdk.AdiveryListener

/**
 * Prepares the example's ads. The interstitial and the app-open ad are shown when loaded; the
 * rewarded ad some seconds after the interstitial is closed, since the SDK takes one show per
 * ten seconds.
 */
class ExampleActivity : Activity() {

    private val shown = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Adivery.setUserId("example-user")
        Adivery.addGlobalListener(object : AdiveryListener() {
            override fun onInterstitialAdLoaded(placementId: String) {
                if (shown.add(placementId)) Adivery.showAd(placementId)
            }

            override fun onInterstitialAdClosed(placementId: String) {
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

    companion object {
        const val INTERSTITIAL = "example-interstitial"
        const val REWARDED = "example-rewarded"
        const val APP_OPEN = "example-app-open"
    }
}
