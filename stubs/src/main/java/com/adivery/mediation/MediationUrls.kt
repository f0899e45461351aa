// Stands in for the Adivery mediation proxy module: the mediation URL and the per-network proxy switches the adapters set.
package com.adivery.mediation

object URL {
    @JvmField
    var MEDIATION_URL: String = ""
}

object ChartboostURL {
    @JvmField
    var useProxy: Boolean = false
}

object ISURL {
    @JvmField
    var useProxy: Boolean = false
}

object MBridgeURL {
    @JvmField
    var useProxy: Boolean = false
}

object UnityAdsURL {
    @JvmField
    var useProxy: Boolean = false
}

object StartIOURL {
    @JvmField
    var useProxy: Boolean = false
}
