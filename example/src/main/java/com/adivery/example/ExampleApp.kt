/*
 * Runs in Application.onCreate, before any activity starts, so the SDK is configured by the time
 * ExampleActivity prepares and loads its ads. The listener registered here only prints.
 * ExampleActivity adds its own listener, which does the showing.
 */
package com.adivery.example

import android.app.Application
import com.adivery.sdk.Adivery
import com.adivery.sdk.AdiveryListener

/**
 * Starts the SDK as an app would, and prints what the global listener reports.
 */
class ExampleApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Called before addGlobalListener, so the SDK has the context and app id before any
        // listener or ad call reaches it.
        Adivery.configure(this, "example-app")
        Adivery.addGlobalListener(object : AdiveryListener() {
            override fun log(placementId: String, log: String) = println("[$placementId] log: $log")
            override fun onInterstitialAdLoaded(placementId: String) = println("[$placementId] interstitial loaded")
            override fun onInterstitialAdShown(placementId: String) = println("[$placementId] interstitial shown")
            override fun onInterstitialAdClicked(placementId: String) = println("[$placementId] interstitial clicked")
            override fun onInterstitialAdClosed(placementId: String) = println("[$placementId] interstitial closed")
            override fun onRewardedAdLoaded(placementId: String) = println("[$placementId] rewarded loaded")
            override fun onRewardedAdShown(placementId: String) = println("[$placementId] rewarded shown")
            override fun onRewardedAdClicked(placementId: String) = println("[$placementId] rewarded clicked")
            // Only the rewarded close carries a second value, the reward flag, which is printed
            // after the placement id.
            override fun onRewardedAdClosed(placementId: String, isReward: Boolean) =
                println("[$placementId] rewarded closed, reward: $isReward")
            override fun onAppOpenAdLoaded(placementId: String) = println("[$placementId] app open loaded")
            override fun onAppOpenAdShown(placementId: String) = println("[$placementId] app open shown")
            override fun onAppOpenAdClosed(placementId: String) = println("[$placementId] app open closed")
        })
    }
}
