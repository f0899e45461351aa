/*
 * Fires tracking-URL GET requests in the background and retries network failures with growing
 * delays. track starts attempt 0 with no delay, and scheduleTrack runs fetchUrl on AdFuture's
 * delayed executor, turning any exception into a Response. Its continuation then either schedules
 * the next attempt or records the URL in completedUrls. fetchUrl makes the HTTP call itself and
 * shares cookies through CookieHelper.
 */
package com.adivery.sdk

import android.text.TextUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import java.util.function.Consumer

class TrackingUrlFetcher {

    /**
     * Synchronized because it is read on the calling thread and written from async continuations;
     * a URL found here at scheduling time is not fetched again by this instance.
     */
    val completedUrls: MutableSet<String> = Collections.synchronizedSet(HashSet())

    inner class Response {
        var statusCode = 0
        var body: String? = null
        var retryable = false
        var success = false
    }

    fun track(url: String) {
        trackWithRetry(url, 0, 0)
    }

    private fun trackWithRetry(url: String, attempt: Int, delaySeconds: Int) {
        // Caps the chain at four fetches (attempts 0 to 3); after the last retryable failure, the
        // URL is not added to completedUrls.
        if (attempt >= 4) {
            return
        }
        scheduleTrack(url, attempt, delaySeconds)
    }

    private fun scheduleTrack(url: String, attempt: Int, delaySeconds: Int) {
        if (completedUrls.contains(url)) {
            return
        }
        val executor = AdFuture.delayedExecutor(delaySeconds.toLong(), TimeUnit.SECONDS)
        AdFuture.supplyAsync<Response>({
            try {
                return@supplyAsync fetchUrl(url)
            } catch (exception: Exception) {
                val response = Response()
                // Only an IOException, such as a timeout or a refused connection, is marked
                // retryable; any other exception ends tracking for this URL.
                if (exception is IOException) {
                    response.success = false
                    response.retryable = true
                } else {
                    response.success = false
                    response.retryable = false
                }
                return@supplyAsync response
            }
        }, executor).thenAccept(Consumer { response: Response ->
            // Retry with exponential backoff (2^attempt seconds) on retryable failures
            if (!response.success && response.retryable) {
                val nextAttempt = attempt + 1
                // Traced from a first failure: attempt 1 waits 2 s, attempt 2 waits 4 s, attempt 3
                // waits 8 s, and a fourth failure stops at the cap.
                val nextDelaySeconds = 2.0.pow(nextAttempt.toDouble()).toInt()
                trackWithRetry(url, nextAttempt, nextDelaySeconds)
            } else {
                completedUrls.add(url)
            }
        })
    }

    private fun fetchUrl(url: String): Response {
        val response = Response()
        if (TextUtils.isEmpty(url)) {
            response.statusCode = 0
            response.retryable = false
            return response
        }

        val timeout = 5000
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeout
            CookieHelper.applyCookies(connection)
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Connection", "close")
            connection.requestMethod = "GET"
            response.statusCode = connection.responseCode

            val inputStream = if (response.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) connection.errorStream else connection.inputStream
            if (inputStream != null) {
                response.body = AdUtils.readStreamToString(inputStream)
            }
            CookieHelper.storeCookies(connection)
            // Only HTTP 200 counts as success, and a completed HTTP exchange is never retried, so
            // a 404 or 500 still puts the URL in completedUrls.
            response.success = response.statusCode == HttpURLConnection.HTTP_OK
            response.retryable = false
        } finally {
            if (connection != null) {
                try {
                    connection.inputStream.close()
                    connection.disconnect()
                } catch (e: Exception) {
                    AdLogger.warn("Failed to close tracking url connection.", e)
                }
            }
        }
        return response
    }
}
