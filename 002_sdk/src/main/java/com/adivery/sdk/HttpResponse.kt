/*
 * Holds a reply's status code, parsed JSON body and headers.
 */
package com.adivery.sdk

import org.json.JSONObject

class HttpResponse(val statusCode: Int, val body: JSONObject, responseHeader: Map<String, List<String>>) {
    val headers: Map<String, List<String>> = responseHeader
}
