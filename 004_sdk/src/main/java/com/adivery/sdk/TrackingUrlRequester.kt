/*
 * Sends a blocking HTTP GET to a tracking URL, reading and discarding the response body.
 * CookieManager adds cookies before the request and stores the returned ones after it. trackUrl is
 * the public entry and calls requestUrl directly on the caller's thread. The queue, counter, lock
 * and helper fields are built in init.
 */
package com.adivery.sdk

import android.text.TextUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import com.adivery.sdk.EventSender as TrackingHelper

object TrackingUrlRequester {
    val helper: TrackingHelper

    val pendingRequests: LinkedBlockingQueue<Runnable>
    var activeRequests = 0
    val lock: ReentrantLock

    init {
        pendingRequests = LinkedBlockingQueue()
        lock = ReentrantLock()
        helper = TrackingHelper()
    }

    /**
     * An empty URL returns without a request. On any failure the connection is closed and
     * disconnected, then the original error is rethrown; a failure while closing is only logged.
     */
    @Throws(Exception::class)
    private fun requestUrl(url: String) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        // Only the connect timeout is set; HttpURLConnection reads the value in milliseconds.
        val timeout = 5000
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.connectTimeout = timeout
            CookieManager.applyCookies(urlConnection)
            urlConnection.instanceFollowRedirects = true
            urlConnection.setRequestProperty("Connection", "close")
            urlConnection.requestMethod = "GET"
            // Status 400 and above is read from errorStream, which can be null, and the body read
            // is then skipped.
            val responseStream = if (urlConnection.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
                urlConnection.errorStream
            else
                urlConnection.inputStream
            if (responseStream != null) {
                readToString(responseStream)
            }
            // Cookies are stored only after the body read succeeded.
            CookieManager.storeCookies(urlConnection)
        } catch (e: Throwable) {
            if (urlConnection != null) {
                try {
                    urlConnection.inputStream.close()
                    urlConnection.disconnect()
                } catch (ex: Exception) {
                    AdiveryLogger.logErrorWithThrowable("Failed to close tracking url connection.", ex)
                }
            }
            throw e
        }
        if (urlConnection != null) {
            try {
                urlConnection.inputStream.close()
                urlConnection.disconnect()
            } catch (e: Exception) {
                AdiveryLogger.logErrorWithThrowable("Failed to close tracking url connection.", e)
            }
        }
    }

    /**
     * Exceptions from requestUrl propagate to the caller.
     */
    fun trackUrl(url: String) {
        requestUrl(url)
    }
}
