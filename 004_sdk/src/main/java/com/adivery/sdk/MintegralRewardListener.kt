package com.adivery.sdk

import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import kotlin.jvm.internal.Ref

class MintegralRewardListener(
        private val callback: RewardedAdapter,
        private val videoHandler: MBRewardVideoHandler,
        private val loadFailListener: Ref.ObjectRef<(() -> Unit)?>,
        private val network: MintegralNetwork,
        private val placementId: String
) : RewardVideoListener {
    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        Logger.instance.info("Mbridge ad ready to show")
        // The ad and this listener share the same handler and ref. The ref stays empty until
        // showAd sets it.
        callback.onAdLoaded(MintegralRewardAd(videoHandler, loadFailListener))
    }

    override fun onLoadSuccess(ids: MBridgeIds?) {
        Logger.instance.info("mbrdige load success")
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
        Logger.instance.info("load failed: $errorMsg")
        // A null error message is reported as no fill.
        callback.onAdLoadFailed(errorMsg ?: "MBridge: no fill")
    }

    override fun onAdShow(ids: MBridgeIds?) {
        callback.onAdShown()
    }

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        // A null rewardInfo counts as an incomplete view.
        val isComplete = rewardInfo?.isCompleteView ?: false
        callback.onRewardedClosed(isComplete)
        if(rewardInfo?.isCompleteView == true) {
            // The "complete" event is tracked only for a full view, and only when the placement is
            // found. Otherwise it is skipped.
            network.findPlacement(placementId)?.network?.events?.track("complete")
        }

    }

    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
        // Runs the show-failure hook set by showAd, if any, before reporting to the callback.
        loadFailListener.element?.invoke()
        callback.onAdShowFailed(errorMsg ?: "MBridge: Unknown Error")
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        callback.onAdClicked()
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
    }

    override fun onEndcardShow(p0: MBridgeIds?) {
    }
}
