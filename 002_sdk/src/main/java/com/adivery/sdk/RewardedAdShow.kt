/*
 * Shows a loaded AdMob rewarded ad from an Activity and sets the loader's rewardEarned when AdMob
 * grants the reward. A context that is not an Activity reports a show failure instead.
 */
package com.adivery.sdk

import android.app.Activity
import com.google.android.gms.ads.rewarded.RewardedAd

class RewardedAdShow(
    private val loader: AdMobRewardedAdLoader,
    private val ad: RewardedAd
) : AdiveryNetwork() {

    override fun show(showFailed: (() -> Unit)?) {
        val context = loader.context
        if (context is Activity) {
            ad.show(context) {
                loader.rewardEarned = true
            }
        } else {
            loader.callback.onAdShowFailed("Provided context must be instance of activity")
        }
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun getName(): String = "ADMOB"
}
