/*
 * Turns Mintegral interstitial events into InterstitialCallback calls. The ad is handed to the
 * callback only when its resource finishes loading, not when the campaign loads. That ad wraps the
 * same handler this listener is attached to. A show failure goes to the callback only, so the
 * showFailed hook passed to the ad's show is never run.
 */
package com.adivery.sdk

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

class MintegralInterstitialListener(
    private val callback: InterstitialCallback,
    private val interstitial: MBNewInterstitialHandler
) : NewInterstitialListener {
    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        callback.onAdLoaded(MintegralInterstitialAd(interstitial))
    }

    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}

    /**
     * A load failure is reported to the callback and also logged as a warning with the same
     * message.
     */
    override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) {
        callback.onAdLoadFailed("Mintegral load failed: $errorMsg")
        AdiveryLogger.logWarning("Mintegral load failed: $errorMsg")
    }

    override fun onAdShow(ids: MBridgeIds?) {
        callback.onAdShown()
    }

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        callback.onAdClosed()
    }

    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
        callback.onAdShowFailed("Mintegral show failed: $errorMsg")
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        callback.onAdClicked()
    }

    override fun onVideoComplete(ids: MBridgeIds?) {}

    override fun onEndcardShow(ids: MBridgeIds?) {}

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {}
}
