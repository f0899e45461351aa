package com.adivery.sdk

import com.mbridge.msdk.out.MBRewardVideoHandler
import kotlin.jvm.internal.Ref

class MintegralRewardAd(
    private val videoHandler: MBRewardVideoHandler,
    private val loadFailListener: Ref.ObjectRef<(() -> Unit)?>
) : InterstitialAdBase() {
    override fun showAd(showFailed: (() -> Unit)?) {
        videoHandler.show()
        // Stored in the ref shared with the listener, whose onShowFail invokes it.
        loadFailListener.element = showFailed
    }

    override fun isReady(): Boolean {
        return true
    }
}
