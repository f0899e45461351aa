/*
 * Shows a loaded rewarded ad on its Activity, with the show-time callback attached.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback

internal class RewardedShower(
    private val rewardedAd: RewardedAd,
    private val context: Context,
    private val adCallback: RewardedAdCallback
) : ShowAction() {
    override fun show() {
        // The cast throws ClassCastException for a non-Activity context; RewardedAdProvider checks
        // for an Activity before creating one of these.
        rewardedAd.show(context as Activity, adCallback)
    }

}
