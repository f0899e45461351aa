package com.adivery.sdk

import com.mbridge.msdk.out.MBRewardVideoHandler
import kotlin.jvm.internal.Ref
import com.adivery.sdk.AdNetworkBase as InterstitialAdBase

class MintegralRewardAd(
    private val videoHandler: MBRewardVideoHandler,
    private val showFailedListener: Ref.ObjectRef<(() -> Unit)?>
) : InterstitialAdBase() {
    override fun show(showFailed: (() -> Unit)?) {
        // Stored in the ref shared with the listener, whose onShowFail invokes it. It is stored
        // before show, since the failure may be reported during the show call.
        showFailedListener.element = showFailed
        videoHandler.show()
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun getName(): String = "MINTEGRAL"
}
