package com.adivery.example

import android.app.Activity
import android.os.Bundle
import com.adivery.sdk.Adivery

/**
 * Prepares the example's ads; ExampleRun shows them once they are loaded.
 */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Adivery.setUserId("example-user")
        Adivery.prepareInterstitialAd(this, INTERSTITIAL)
    }

    companion object {
        const val INTERSTITIAL = "example-interstitial"
    }
}
