/*
 * Receives the Mintegral init result and only logs it, at info level for both success and failure.
 */
package com.adivery.sdk

import com.mbridge.msdk.out.SDKInitStatusListener

class MintegralInitListener : SDKInitStatusListener {

    override fun onInitSuccess() {
        AdiveryLogger.logInfo("Mintegral init SUCCESS")
    }

    override fun onInitFail(errorMsg: String?) {
        AdiveryLogger.logInfo("Mintegral init failed: $errorMsg")
    }
}
