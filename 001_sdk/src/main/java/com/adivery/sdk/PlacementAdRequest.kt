/*
 * Posts one ad request for a placement and parses the reply. The body carries placement id, type,
 * screen orientation and an optional user id. The JSON response becomes an AdResponse holding one
 * NetworkConfig per entry of its networks array, plus event trackers. JSON errors are rethrown as
 * AdRequestException.
 */
package com.adivery.sdk

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

class PlacementAdRequest(context: Context,
                           private val placementType: String,
                           private val placementId: String,
                           private val userId: String?) {
    /**
     * Orientation is read once at construction, so a later rotation is not reflected in the
     * request.
     */
    private val screenOrientation = getScreenOrientation(context)

    @Throws(AdRequestException::class)
    fun fetchResponse(): AdResponse {
        try {
            val registerUrl = AdRequestUrls.getAdRequestUrl()
            val params = buildRequestParams()
            return AdResponse(SdkJsonPostRequest(registerUrl, params).get())
        } catch (ex: JSONException) {
            throw AdRequestException("Internal error", ex)
        }

    }

    private fun getScreenOrientation(context: Context): String {
        val orientation = context.resources.configuration.orientation

        // Any value other than landscape, including an undefined orientation, is sent as PORTRAIT.
        return if (Configuration.ORIENTATION_LANDSCAPE == orientation)
            "LANDSCAPE"
        else
            "PORTRAIT"
    }

    @Throws(JSONException::class)
    private fun buildRequestParams(): JSONObject {
        val params = JSONObject()
        params.put("placement_id", placementId)
        params.put("placement_type", placementType)
        params.put("screen_orientation", screenOrientation)

        // A null or empty user id leaves the key out of the body.
        if (!TextUtils.isEmpty(userId)) {
            params.put("user_id", userId)
        }

        return params
    }

    class AdResponse @Throws(JSONException::class)
    constructor(data: JSONObject) {
        val networks: Array<NetworkConfig>
        val events: EventTracker

        init {
            // A missing networks array throws JSONException, which fetchResponse turns into
            // AdRequestException; a missing events object yields null.
            val networksArray = data.getJSONArray("networks")
            networks = Array(networksArray.length()) { i -> NetworkConfig(networksArray.getJSONObject(i)) }
            events = EventTracker(data.optJSONObject("events"))

        }
    }

    class NetworkConfig @Throws(JSONException::class)
    constructor(json: JSONObject) {
        val id: String
        val network: JSONObject
        val events: EventTracker

        /**
         * The given JSONObject is changed in place: for example, {id, events, key} keeps only
         * {key} as the network configuration.
         */
        init {
            id = json.getString("id")
            json.remove("id")
            events = EventTracker(json.optJSONObject("events"))
            json.remove("events")
            // What is left is the network's own configuration
            network = json
        }
    }
}
