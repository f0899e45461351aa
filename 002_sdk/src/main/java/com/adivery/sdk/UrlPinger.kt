/*
 * Sends one GET request to a tracking URL on the calling thread. Before the request it applies
 * cookies through CookieBridge, and afterwards it saves the response cookies back. It follows
 * redirects, reads the response body and throws it away. The connection is always closed in a
 * finally block, and any failure while closing is logged as a warning.
 */
package com.adivery.sdk

import android.text.TextUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock

object UrlPinger {

    internal val taskQueue = LinkedBlockingQueue<Runnable>()
    internal var pingFailureCount = 0
    internal val lock = ReentrantLock()
    internal val executor = RetryExecutor()

    fun ping(url: String?) {
        sendTrackingRequest(url)
    }

    private fun sendTrackingRequest(url: String?) {
        // A null or empty URL returns before any connection is opened.
        if (TextUtils.isEmpty(url)) return

        // Only the connect timeout is set, and the read timeout keeps its default.
        val timeoutMs = 5000
        val urlObject = URL(url)
        val connection = urlObject.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            CookieBridge.applyCookies(connection)
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Connection", "close")
            connection.requestMethod = "GET"
            
            // Reading responseCode sends the request. Status 400 and above expose their body only
            // through errorStream, so that stream is read in those cases.
            val inputStream = if (connection.responseCode >= 400) {
                connection.errorStream
            } else {
                connection.inputStream
            }
            inputStream?.let { readToString(it) }
            CookieBridge.saveCookies(connection)
        } finally {
            try {
                connection.inputStream.close()
                connection.disconnect()
            } catch (e: Exception) {
                AdiveryLogger.logWarningWithThrowable("Failed to close tracking url connection.", e)
            }
        }
    }
}
