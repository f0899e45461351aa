/*
 * Process-wide IP status URL, overwritten whenever an Installation is parsed.
 */
package com.adivery.sdk

object IpStatusConfig {
    const val DEFAULT_IP_STATUS_URL = "https://ip-status.example/api/v1/ip-status"
    var ipStatusUrl: String = DEFAULT_IP_STATUS_URL
}
