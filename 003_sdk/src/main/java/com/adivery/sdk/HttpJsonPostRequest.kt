/*
 * Sends one blocking JSON POST as a Supplier and turns the outcome into an HttpResponse or an
 * exception. get applies cookies from CookieBridge, writes the UTF-8 body, saves the returned
 * cookies, then reads the success or error stream and parses it as a JSON object. Any status other
 * than 200 throws; a 400 becomes a ClientException carrying the server's error list.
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
import com.adivery.sdk.AdRequestException as HttpException

internal class HttpJsonPostRequest(private val url: String, jsonBody: JSONObject) : Supplier<HttpResponse> {
    /**
     * Serialized once at construction, so later changes to the JSONObject are not sent.
     */
    private val body: String = jsonBody.toString()

    override fun get(): HttpResponse {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            AdiveryLogger.logDebug(String.format("Request url: %s", url))
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")

            CookieBridge.applyCookies(connection)

            outputStream = connection.outputStream
            outputStream.write(body.toByteArray(Charset.forName("UTF-8")))
            AdiveryLogger.logDebug(String.format("Request body: %s", body))

            val statusCode = connection.responseCode
            AdiveryLogger.logDebug(String.format("Response status code: %s", statusCode))

            CookieBridge.saveCookies(connection)

            // For codes of 400 and above the body is on the error stream; reading inputStream for
            // them would throw.
            inputStream = if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream

            val responseBody = readToString(inputStream)
            AdiveryLogger.logDebug(String.format("Response body: %s", responseBody))

            // An empty or non-JSON body throws JSONException, which is reported below as a
            // ClientException with status 415.
            val responseJson = JSONObject(responseBody ?: "")
            val response = HttpResponse(statusCode, responseJson, connection.headerFields)

            if (statusCode != HttpURLConnection.HTTP_OK) {
                val sb = StringBuilder()
                // Joins the strings in the body's errors array with commas, so ["a","b"] gives "a,
                // b". Only a 400 uses this message.
                val errors = responseJson.optJSONArray("errors")
                errors?.run {
                    for (i in 0 until length()) {
                        val error = optString(i)
                        if (error != null) {
                            if (sb.isNotEmpty()) {
                                sb.append(", ")
                            }
                            sb.append(error)
                        }
                    }
                }
                val errorMessage = if (sb.isNotEmpty()) sb.toString() else "Unspecified reason"
                if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw ClientException(errorMessage, null, statusCode)
                }
                throw HttpException("Internal error", null, statusCode)
            }
            return response
        } catch (e: IOException) {
            throw HttpException("Network error", e, HttpURLConnection.HTTP_CLIENT_TIMEOUT)
        } catch (e: JSONException) {
            throw ClientException("Internal error", e, HttpURLConnection.HTTP_UNSUPPORTED_TYPE)
        } finally {
            closeQuietly(inputStream)
            closeQuietly(outputStream)
        }
    }
}
