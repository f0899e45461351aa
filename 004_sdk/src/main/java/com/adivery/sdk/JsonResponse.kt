/*
 * Holds an HTTP status code, the parsed JSON body and the response headers together.
 */
package com.adivery.sdk

import org.json.JSONObject

internal class JsonResponse(val statusCode: Int, val body: JSONObject,
                            responseHeader: Map<String, List<String>>) {
    val headers: Map<String, List<String>> = responseHeader
}
