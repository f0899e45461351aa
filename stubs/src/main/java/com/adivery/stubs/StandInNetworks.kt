// Stands in for the outside ad networks' servers: the switches tests set to drive the stand-in ad network SDKs.
package com.adivery.stubs

/**
 * The stand-in ad network SDKs read [filling] to decide whether a load fills, and record the ad they
 * showed last (or the banner they loaded last) in [lastShown], so a test can click or close it.
 */
object StandInNetworks {
    /** The ad unit / placement ids that fill; every other id gets a no-fill error. */
    @JvmStatic
    val filling: MutableSet<String> = LinkedHashSet()

    /** The ad shown last (or banner loaded last), or null. */
    @JvmStatic
    var lastShown: Shown? = null

    @JvmStatic
    fun reset() {
        filling.clear()
        lastShown = null
    }

    /** An ad on screen: [click] and [close] call the network's callbacks on the listener the ad was shown with. */
    class Shown(
        val network: String,
        val id: String,
        private val onClick: () -> Unit,
        private val onClose: (rewarded: Boolean) -> Unit,
    ) {
        fun click() = onClick()

        fun close(rewarded: Boolean) = onClose(rewarded)

        override fun toString() = "Shown($network, $id)"
    }
}
