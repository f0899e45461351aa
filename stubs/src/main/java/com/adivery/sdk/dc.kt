// Stands in for the outside experiment service's (Apptimize) entry point `dc` (only logs).
package com.adivery.sdk

import java.util.logging.Logger

@Suppress("ClassName")
class dc private constructor() {
    val version: String = "stand-in"

    fun start(builder: ApptimizeBuilder) {
        try { Logger.getLogger("Apptimize").info("start(${builder.appKey}, debug=${builder.debugEnabled})") } catch (_: Throwable) {}
    }

    companion object {
        private val shared = dc()

        @JvmStatic
        fun instance(): dc = shared
    }
}
