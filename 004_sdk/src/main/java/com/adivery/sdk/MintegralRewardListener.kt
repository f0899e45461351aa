/*
 * Maps Mintegral rewarded video events to RewardedCallback calls. On close, onDismissed receives
 * whether the video was watched to the end. A complete view also queues a "complete" event on the
 * placement's network.
 */
package com.adivery.sdk

import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import kotlin.jvm.internal.Ref

class MintegralRewardListener(
        private val callback: RewardedCallback,
        private val videoHandler: MBRewardVideoHandler,
        private val showFailedListener: Ref.ObjectRef<(() -> Unit)?>,
        private val network: MintegralAdAdapter,
        private val placementId: String
) : RewardVideoListener {
    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        AdiveryLogger.logInfo("Mbridge ad ready to show")
        // The ad and this listener share the same handler and ref. The ref stays empty until
        // show sets it.
        callback.onAdLoaded(MintegralRewardAd(videoHandler, showFailedListener))
    }

    override fun onLoadSuccess(ids: MBridgeIds?) {
        AdiveryLogger.logInfo("mbrdige load success")
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
        AdiveryLogger.logInfo("load failed: $errorMsg")
        // A null error message is replaced with a fixed no-fill text.
        callback.onAdLoadFailed(errorMsg ?: "MBridge: no fill")
    }

    override fun onAdShow(ids: MBridgeIds?) {
        callback.onAdShown()
    }

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        // A null rewardInfo counts as an incomplete view, so onDismissed gets false.
        val isComplete = rewardInfo?.isCompleteView ?: false
        callback.onDismissed(isComplete)
        if(rewardInfo?.isCompleteView == true) {
            // If the placement, its network or its events is null, the event is skipped without
            // any report.
            network.findPlacement(placementId)?.network?.events?.enqueueEvents("complete")
        }

    }

    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
        // Runs the show-failure hook set by show, if any, before reporting to the callback.
        showFailedListener.element?.invoke()
        callback.onAdShowFailed(errorMsg ?: "MBridge: Unknown Error")
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        callback.onAdClicked()
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
    }
}
