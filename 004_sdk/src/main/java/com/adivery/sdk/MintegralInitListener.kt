package com.adivery.sdk

import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * Init results are only logged. Nothing here gates ad loading.
 */
class MintegralInitListener : SDKInitStatusListener {

    override fun onInitSuccess() {
        Logger.instance.info("Mintegral init SUCCESS")
    }

    override fun onInitFail(errorMsg: String?) {
        Logger.instance.info("Mintegral init failed: $errorMsg")
    }
}
