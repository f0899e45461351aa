/*
 * Loads one AdMob rewarded ad and relays its lifecycle to a RewardedCallback. load attaches
 * contentCallback and passes a RewardedAdShow to onAdLoaded. RewardedAdShow sets rewardEarned when
 * AdMob grants the reward, and dismissal reports that flag through onDismissed. rewardEarned is
 * therefore state shared between the show wrapper and the dismiss callback.
 */
package com.adivery.sdk

import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdMobRewardedAdLoader(
    val context: Context,
    private val adUnit: String,
    val callback: RewardedCallback
) {
    val contentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            callback.onDismissed(rewardEarned)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when fullscreen content failed to show.
            AdiveryLogger.logDebug("Admob: ${adError.message} ${adError.cause}")
            // The failure is logged with its cause, but only the message is forwarded.
            callback.onAdShowFailed(adError.message)
        }

        override fun onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
        }

        override fun onAdImpression() {
            // Called when an impression is recorded for an ad.
            callback.onAdShown()
        }

        override fun onAdClicked() {
            // Called when ad is clicked.
            callback.onAdClicked()
        }
    }
    /**
     * Starts false, and only RewardedAdShow's reward listener sets it true, so a dismissal before
     * any reward reports false.
     */
    var rewardEarned = false

    fun load() {
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(context, adUnit, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                AdiveryLogger.logInfo("Admob ad loaded ${ad.responseInfo}")
                ad.fullScreenContentCallback = contentCallback
                callback.onAdLoaded(RewardedAdShow(this@AdMobRewardedAdLoader, ad))
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                callback.onAdLoadFailed(adError.message)
            }
        })
    }
}
