/*
 * Builds the JSON body for an ad request from the placement details, the device's screen
 * orientation and an optional user id, then POSTs it to the ad request URL and parses the reply.
 * requestAd calls toJson, sends the body, records the HTTP status and wraps the reply body in
 * AdRequestResponse. That constructor turns each entry of "networks" into a NetworkInfo, and both
 * levels read their own "events" object into a TrackingSink. Any JSONException raised while
 * parsing the reply surfaces as AdRequestException.
 */
package com.adivery.sdk

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils

import org.json.JSONException
import org.json.JSONObject
import com.adivery.sdk.AdRequestUrls as AdUrls
import com.adivery.sdk.EventBuffer as TrackingSink

class AdRequest(
    context: Context,
    private val placementType: String,
    private val placementId: String,
    private val userId: String?,
    private val count: Int,
    private val errorCount: Int
) {
    /**
     * Orientation is read once, at construction, so a rotation after this object is built does not
     * change what toJson sends.
     */
    private val screenOrientation: String = getScreenOrientation(context)
    private var responseStatus = 0

    class AdRequestResponse(data: JSONObject, val statusCode: Int) {
        val networks: Array<NetworkInfo>
        val events: TrackingSink
        var cachedAt: Long? = null

        init {
            // getJSONArray throws JSONException when "networks" is missing, and requestAd turns
            // that into AdRequestException.
            val networksJson = data.getJSONArray("networks")
            networks =
                Array(networksJson.length()) { index -> NetworkInfo(networksJson.getJSONObject(index)) }
            events = TrackingSink(data.optJSONObject("events"))
        }
    }

    class NetworkInfo(val data: JSONObject) {
        val networkId: String
        val fallbackTime: Int
        val events: TrackingSink

        init {
            networkId = data.getString("id")
            // The passed object itself loses "id" and "events", so afterwards data holds only the
            // remaining network settings. The caller's JSONObject is changed too.
            data.remove("id")
            events = TrackingSink(data.optJSONObject("events"))
            data.remove("events")
            // When "fallback_time" is absent or not numeric the value is 10.
            fallbackTime = data.optInt("fallback_time", 10)
        }
    }

    @Throws(AdRequestException::class)
    fun requestAd(): AdRequestResponse {
        return try {
            val url = AdUrls.getAdRequestUrl()
            val response = JsonResponsePostRequest(url, toJson()).get()
            responseStatus = response.statusCode
            // The status is stored before the body is parsed, so it is kept even when parsing then
            // throws.
            AdRequestResponse(response.body, responseStatus)
        } catch (e: JSONException) {
            throw AdRequestException("Internal error", e)
        }
    }

    fun getScreenOrientation(context: Context): String {
        val currentOrientation: Int = context.resources.configuration.orientation
        return if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) "LANDSCAPE" else "PORTRAIT"
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("placement_id", placementId)
        json.put("placement_type", placementType)
        json.put("screen_orientation", screenOrientation)
        json.put("count", count)
        json.put("error_count", errorCount)
        // isEmpty is true for both null and "", so user_id is left out of the body in either case.
        if (!TextUtils.isEmpty(userId)) {
            json.put("user_id", userId)
        }
        return json
    }
}
