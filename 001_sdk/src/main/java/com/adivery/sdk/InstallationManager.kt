/*
 * Fetches the app's installation config from the ad server and shares it. requestInstallation
 * starts or reuses one async task held in the companion object, blocks until it yields an
 * InstallationResponse, then passes the result to the listener set through registerListener. The
 * request body is built from device, package and market data and posted as JSON. The reply is
 * parsed into two flags plus an array of per-network configs. Shared state is guarded by the
 * class-object lock, which is common to all instances.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Build
import org.json.JSONException
import org.json.JSONObject

class InstallationManager(
        private val context: Context,
        private val appId: String) {

    fun requestInstallation() {
        synchronized(InstallationManager::class.java) {
            // A task that completed exceptionally is dropped, so this call starts a new fetch.
            // Otherwise the existing task is reused, and concurrent callers share one request.
            if (installationTask != null && installationTask!!.isCompletedExceptionally) {
                installationTask = null
            }
            if (installationTask == null) {
                installationTask = AdFuture.supplyAsync<InstallationResponse> { this.fetchInstallation() }
            }
        }
        // Waits outside the lock, so registerListener, which takes the same lock, is not blocked
        // while the request runs.
        val installation = installationTask!!.get()
        synchronized(InstallationManager::class.java) {
            // The listener is notified once and then cleared, so later calls do not notify it
            // again.
            if (pendingListener != null) {
                pendingListener!!.onInstallationReceived(installation)
                pendingListener = null
            }
        }
    }

    fun buildRequestBody(): JSONObject {
        val deviceData = JSONObject().apply {
            put("api_level", Build.VERSION.SDK_INT)
            put("os", "Android")
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("carrier", AdUtils.getCarrierName(context))
            put("http_agent", AdUtils.getUserAgent(context))

            val screenSize = AdUtils.getScreenSize(context)
            put("screen_width", screenSize.x)
            put("screen_height", screenSize.y)
            put("screen_dpi", AdUtils.getScreenDensityDpi(context))

            val location = AdUtils.getBestLocation(context)
            // With no location the value is null, and org.json's put with a null value drops the
            // key instead of storing it.
            put("latitude", location?.latitude)
            put("longitude", location?.longitude)

            put("advertising_id", AdvertisingIdClient.advertisingId)
        }

        val packageInfo = AdUtils.getPackageInfo(context)!!

        return JSONObject().apply {
            put("device", deviceData)
            put("package", packageInfo.packageName)
            put("version_code", packageInfo.versionCode)
            put("version_name", packageInfo.versionName)
            put("sdk_version", "4.1.5")
            put("install_time", packageInfo.firstInstallTime)
            put("update_time", packageInfo.lastUpdateTime)
            put("installed_markets", AdUtils.getMarketPackageNames(context))
            put("app_id", appId)
            put("admob_app_id", AdUtils.getAdMobAppId(context))
            put("installer_package", AdUtils.getInstallerPackageName(context))
        }
    }

    fun fetchInstallation(): InstallationResponse {
        try {
            val url = AdRequestUrls.getApiInstallationUrl()
            val response = SdkJsonPostRequest(url, buildRequestBody()).get()
            return InstallationResponse(response)
        } catch (e: JSONException) {
            // Only JSON parse errors are wrapped into SdkException; other failures from the
            // request pass through unchanged.
            throw SdkException("Internal error", e)
        }

    }

    class NetworkConfig
    @Throws(JSONException::class)
    internal constructor(network: JSONObject) {
        val networkId: String
        val networkData: JSONObject

        // Takes the id out of the given object, which is changed in place, so networkData holds
        // only the remaining settings. A missing id throws JSONException.
        init {
            networkId = network.getString("id")
            network.remove("id")
            networkData = network
        }
    }

    class InstallationResponse
    @Throws(JSONException::class)
    internal constructor(data: JSONObject) {
        val gdpr: Boolean
        val debug: Boolean
        val networks: Array<NetworkConfig>

        init {
            gdpr = data.optBoolean("gdpr", false)
            debug = data.optBoolean("debug", false)

            // gdpr and debug default to false, but networks is required and each entry must be an
            // object; otherwise JSONException is thrown.
            val adapters = data.getJSONArray("networks")
            networks = Array(adapters.length()) { i -> NetworkConfig(adapters.getJSONObject(i)) }
        }
    }

    fun interface InstallationListener {
        fun onInstallationReceived(response: InstallationResponse?)
    }

    companion object {
        private var installationTask: AdFuture<InstallationResponse>? = null
        private var pendingListener: InstallationListener? = null

        /**
         * Replaces any earlier pending listener under the class lock, so it waits for a
         * notification in progress to finish.
         */
        fun registerListener(installationResponseListener: InstallationListener?) {
            synchronized(InstallationManager::class.java) { pendingListener = installationResponseListener }
        }
    }
}
