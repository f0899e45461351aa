// Stands in for the outside analytics service (only logs).
package com.adivery.sdk

import java.util.logging.Logger

object Analytics {
    private val log = Logger.getLogger("Analytics")

    @JvmStatic
    @JvmOverloads
    fun track(event: String, props: Map<String, Any?> = emptyMap()) {
        try { log.info("Analytics.track($event, $props)") } catch (_: Throwable) {}
    }
}
