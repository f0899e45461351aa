/*
 * Sends a JSON body as a UTF-8 POST and turns the reply into an HttpResponse or an exception.
 * get() blocks on the network. It applies stored cookies before writing and saves cookies from the
 * reply once the status is known. Only status 200 returns a result: 400 becomes a ClientException
 * carrying the server's messages, and any other status becomes an AdRequestException. I/O and JSON
 * parse failures map to codes 408 and 415.
 */
package com.adivery.sdk

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.function.Supplier
import org.json.JSONException
import org.json.JSONObject

class JsonPostRequest(private val url: String, body: JSONObject) :
    Supplier<HttpResponse> {
    /**
     * The body is turned into a string once, at construction, so later edits to the passed
     * JSONObject do not change what is sent.
     */
    private val requestBody: String = body.toString()

    override fun get(): HttpResponse {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        return try {
            AdiveryLogger.logDebug(String.format("Request url: %s", url))
            val urlConnection =
                URL(url).openConnection() as HttpURLConnection
            urlConnection.doOutput = true
            urlConnection.useCaches = false
            // Connect and read each give up after 5000 ms. A timeout is an IOException and so ends
            // as the 408 network error below.
            urlConnection.connectTimeout = 5000
            urlConnection.readTimeout = 5000
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty(
                "Content-Type",
                "application/json; charset=UTF-8"
            )
            urlConnection.setRequestProperty("Accept", "application/json")
            CookieBridge.applyCookies(urlConnection)
            outputStream = urlConnection.outputStream
            outputStream.write(requestBody.toByteArray(Charset.forName("UTF-8")))
            AdiveryLogger.logDebug(String.format("Request body: %s", requestBody))
            val statusCode = urlConnection.responseCode
            AdiveryLogger.logDebug(String.format("Response status code: %s", statusCode))
            CookieBridge.saveCookies(urlConnection)
            inputStream =
                if (statusCode < 400) urlConnection.inputStream else urlConnection.errorStream
            val responseBody = readToString(inputStream)
            AdiveryLogger.logDebug(String.format("Response body: %s", responseBody))
            // A null body becomes an empty string, which JSONObject rejects; the resulting
            // JSONException becomes the 415 ClientException.
            val json = JSONObject(responseBody ?: "")
            val headers = urlConnection.headerFields
            val resp = HttpResponse(statusCode, json, headers)
            var errorMessage: String? = null
            // For example, errors ["a", "b"] give "a, b". A missing or empty array gives
            // "Unspecified reason".
            if (statusCode != 200) {
                // Joins the server's "errors" entries into a single message
                val sb = StringBuilder()
                val errors = json.optJSONArray("errors")
                if (errors != null) {
                    val size = errors.length()
                    for (i in 0 until size) {
                        val message = errors.optString(i) ?: continue
                        if (sb.isNotEmpty()) {
                            sb.append(", ")
                        }
                        sb.append(message)
                    }
                }
                errorMessage = if (sb.isNotEmpty()) sb.toString() else "Unspecified reason"
            }
            // The joined message is used only for 400. A 201 or 500, for example, becomes an
            // AdRequestException with "Internal error" and that status code.
            when (statusCode) {
                200 -> resp
                400 -> throw ClientException(errorMessage, null, statusCode)
                else -> throw AdRequestException("Internal error", null, statusCode)
            }
        } catch (e: IOException) {
            throw AdRequestException("Network error", e, 408)
        } catch (e: JSONException) {
            throw ClientException("Internal error", e, 415)
        } finally {
            // Both streams are closed whether the call returned or threw. Either may still be null
            // if the failure came before it was opened.
            closeQuietly(inputStream)
            closeQuietly(outputStream)
        }
    }

    companion object
}
