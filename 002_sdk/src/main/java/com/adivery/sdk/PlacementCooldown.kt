/*
 * Remembers when a placement was last shown and reports whether its delay in minutes has not yet
 * passed since then; markShown starts a new window.
 */
package com.adivery.sdk

import java.util.concurrent.TimeUnit

class PlacementCooldown(val placementId: String, private val delayMins: Int, private val active: Boolean) {
    /**
     * Zero means never shown, so isCoolingDown is false until markShown is first called.
     */
    private var lastShownTime: Long = 0

    val isActive: Boolean
        get() = active

    val isCoolingDown: Boolean
        get() {
            // Example: delayMins 5 gives 300000 ms; a show 120000 ms ago gives 120000 < 300000, so
            // it is still cooling down.
            return System.currentTimeMillis() - lastShownTime < TimeUnit.MINUTES.toMillis(delayMins.toLong())
        }

    fun markShown() {
        lastShownTime = System.currentTimeMillis()
    }

    override fun toString(): String {
        return "[$placementId, $delayMins, $isCoolingDown"
    }
}
