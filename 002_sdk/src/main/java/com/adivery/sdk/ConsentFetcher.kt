/*
 * Posts an empty JSON object to IpStatusConfig.ipStatusUrl and wraps the response body in
 * ConsentStatus, whose missing flags default to false. A JSONException becomes AdRequestException.
 */
package com.adivery.sdk

import org.json.JSONException
import org.json.JSONObject

class ConsentFetcher {

    class ConsentStatus(val data: JSONObject) {
        val verified: Boolean = data.optBoolean("verified", false)
        val gdpr: Boolean = data.optBoolean("gdpr", false)
    }

    fun fetchConsent(): ConsentStatus = try {
        val response = JsonPostRequest(IpStatusConfig.ipStatusUrl, createRequestParams()).get()
        ConsentStatus(response.body)
    } catch (e: JSONException) {
        throw AdRequestException("Internal error", e)
    }

    private fun createRequestParams() = JSONObject()

}
