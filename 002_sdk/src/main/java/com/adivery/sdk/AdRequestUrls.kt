package com.adivery.sdk

/**
 * Where the SDK's server lives. The base URL is a setting: the system property
 * `adivery.base_url`, or a value the app or a test assigns before configure.
 */
object AdRequestUrls {

    @JvmStatic
    var baseUrl: String = System.getProperty("adivery.base_url", "")

    @JvmStatic
    fun getApiInstallationUrl(): String = "$baseUrl/installation"

    @JvmStatic
    fun getAdRequestUrl(): String = "$baseUrl/ad-request"

    @JvmStatic
    fun getRequestAnalyticsUrl(): String = "$baseUrl/request-analytics"
}
