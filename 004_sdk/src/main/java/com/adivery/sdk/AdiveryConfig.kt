/*
 * Holds the app key and show-started flag as process-wide static settings.
 */
package com.adivery.sdk

object AdiveryConfig {
    @JvmStatic
    var appKey: String = ""

    @JvmStatic
    var isShowStarted: Boolean = false
}
