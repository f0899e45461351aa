// Stands in for the outside error-reporting service (only logs).
package com.adivery.sdk

import java.util.logging.Logger

object ErrorReporter {
    private val log = Logger.getLogger("ErrorReporter")

    @JvmStatic
    fun init(dsn: String) {
        try { log.info("ErrorReporter.init($dsn)") } catch (_: Throwable) {}
    }
}
