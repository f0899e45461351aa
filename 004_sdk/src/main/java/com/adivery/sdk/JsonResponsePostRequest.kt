/*
 * Sends a JSON body by HTTP POST and returns the parsed reply. It is a Supplier, so the blocking
 * request runs on whatever thread calls get(). Cookies are attached before the body is written and
 * stored after the status arrives. Only status 200 returns a JsonResponse. Status 400 throws
 * ClientException with the server's joined error messages, and every other status throws
 * AdRequestException. I/O failures become AdRequestException with 408, and unparseable bodies
 * become ClientException with 415. Both streams are closed in finally on every path.
 */
package com.adivery.sdk

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.function.Supplier as Provider

internal class JsonResponsePostRequest(val url: String, body: JSONObject) : Provider<JsonResponse> {

    val body: String

    init {
        // The JSON is serialized once here, so changes to the JSONObject after construction are
        // not sent.
        this.body = body.toString()
    }

    override fun get(): JsonResponse {
        var input: InputStream? = null
        var output: OutputStream? = null

        try {
            AdiveryLogger.logDebug(String.format("Request url: %s", url))
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doOutput = true
            connection.useCaches = false
            // Both limits are in milliseconds. Exceeding either raises SocketTimeoutException, an
            // IOException, which is reported as a network error.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            // Request headers, including cookies, must be set before outputStream connects the
            // request.
            CookieManager.applyCookies(connection)

            // connect
            output = connection.outputStream
            // Kotlin's toByteArray defaults to UTF-8, which matches the charset in Content-Type.
            output.write(body.toByteArray())
            AdiveryLogger.logDebug(String.format("Request body: %s", body))
            val status = connection.responseCode
            AdiveryLogger.logDebug(String.format("Response status code: %s", status))
            CookieManager.storeCookies(connection)

            // get response
            input = if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val bodyString = readToString(input)
            AdiveryLogger.logDebug(String.format("Response body: %s", bodyString))
            // A missing, empty or non-JSON body throws JSONException even on status 200. That
            // exception is caught below.
            val bodyJson = JSONObject(bodyString ?: "")
            val response = JsonResponse(status, bodyJson, connection.headerFields)

            // check result
            val errorReason = if (status == HttpURLConnection.HTTP_OK) {
                null
            } else {
                val errorReasonBuilder = StringBuilder()
                val errors = bodyJson.optJSONArray("errors")
                if (errors != null) {
                    for (i in 0 until errors.length()) {
                        val error = errors.optString(i)
                        if (errorReasonBuilder.isNotEmpty()) {
                            errorReasonBuilder.append(", ")
                        }
                        errorReasonBuilder.append(error)
                    }
                }
                if (errorReasonBuilder.isNotEmpty()) {
                    errorReasonBuilder.toString()
                } else {
                    "Unspecified reason"
                }
            }


            when {
                status == HttpURLConnection.HTTP_OK -> {
                    return response
                }
                status == HttpURLConnection.HTTP_BAD_REQUEST -> {
                    throw ClientException(errorReason, statusCode = status)
                }
                else -> {
                    // Every status other than 200 and 400 lands here, including other 2xx and 3xx
                    // codes.
                    throw AdRequestException("Internal error", statusCode = status)
                }
            }
        } catch (e: IOException) {
            throw AdRequestException("Network error", cause = e, statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT)
        } catch(e: JSONException) {
            throw ClientException("Internal error", cause = e, statusCode = HttpURLConnection.HTTP_UNSUPPORTED_TYPE)
        } finally {
            // Either stream may still be null if the failure came before it was opened.
            closeQuietly(input)
            closeQuietly(output)
        }
    }

    companion object
}
