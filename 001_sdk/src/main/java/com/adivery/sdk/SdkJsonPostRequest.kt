/*
 * Sends a JSON body by HTTP POST and returns the parsed JSON response, as a Supplier so that it
 * can run on an async executor. Cookies are applied before sending and stored from the response. A
 * status of 200 yields the body, and every other outcome is thrown as either SdkException or
 * AdRequestException. Streams are closed in finally.
 */
package com.adivery.sdk

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject
import java.util.function.Supplier

internal class SdkJsonPostRequest(private val url: String, body: JSONObject) :
    Supplier<JSONObject> {
    /**
     * The body is serialized once, at construction, so later changes to the passed JSONObject do
     * not affect the request.
     */
    private val body: String = body.toString()
    override fun get(): JSONObject {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        return try {
            AdLogger.debug("Request url: %s".format(url))
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                doOutput = true
                useCaches = false
                // Connect and read each time out after 5 seconds; a timeout is an IOException and
                // becomes "Network error".
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "POST"
                setRequestProperty(
                    "Content-Type", "application/json; charset=UTF-8"
                )
                setRequestProperty("Accept", "application/json")
            }
            // Cookies must be set before getOutputStream, which starts the request.
            CookieHelper.applyCookies(connection)
            outputStream = connection.getOutputStream()
            outputStream.write(body.toByteArray(Charset.forName("UTF-8")))
            AdLogger.debug("Request body: %s".format(body))
            val statusCode: Int = connection.getResponseCode()
            AdLogger.debug("Response status code: %s".format(statusCode))
            // Stores cookies from every response, including error responses.
            CookieHelper.storeCookies(connection)
            // Statuses of 400 and above carry their body on the error stream; reading
            // getInputStream for them would throw.
            inputStream = if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.getErrorStream()
            } else {
                connection.getInputStream()
            }
            val responseBody: String? = AdUtils.readStreamToString(inputStream)
            AdLogger.debug("Response body: %s".format(responseBody))
            // An empty or non-JSON body throws JSONException, which becomes SdkException("Internal
            // error") even for a 200 status.
            val response = JSONObject(responseBody ?: "")
            var errorMessage: String? = null
            if (statusCode != HttpURLConnection.HTTP_OK) {
                val errorMessageBuilder = StringBuilder()
                val errors = response.optJSONArray("errors")
                if (errors != null) {
                    // Joins the server's error strings with ", ", so ["bad id", "expired"] becomes
                    // "bad id, expired".
                    for (i in 0 until errors.length()) {
                        val errorMessageToAppend = errors.optString(i)
                        if (errorMessageToAppend != null) {
                            if (errorMessageBuilder.length > 0) errorMessageBuilder.append(
                                ", "
                            )
                            errorMessageBuilder.append(errorMessageToAppend)
                        }
                    }
                }
                // Falls back to "Unspecified reason" when the body has no errors array or that
                // array is empty.
                errorMessage =
                    if (errorMessageBuilder.length > 0) errorMessageBuilder.toString() else "Unspecified reason"
            }
            // Only 200 returns a result. 400 throws SdkException with the server messages, and any
            // other code, including other 2xx, throws AdRequestException.
            when (statusCode) {
                HttpURLConnection.HTTP_OK -> response
                HttpURLConnection.HTTP_BAD_REQUEST -> throw SdkException(errorMessage)
                else -> throw AdRequestException("Internal error")
            }
        } catch (e: IOException) {
            // Covers connection failures and timeouts; the original exception is kept as the
            // cause.
            throw AdRequestException("Network error", e)
        } catch (e: JSONException) {
            throw SdkException("Internal error", e)
        } finally {
            // Runs on success and on every exception path.
            AdUtils.closeQuietly(inputStream)
            AdUtils.closeQuietly(outputStream)
        }
    }
}
