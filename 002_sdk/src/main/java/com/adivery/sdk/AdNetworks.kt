/*
 * Builds an ad request for one placement, posts it and parses the reply into the networks to try.
 * The body carries the placement id and type, the screen orientation fixed at construction, the
 * requested count, the caller's error count and, when present, the user id. AdResponse turns each
 * entry of the "networks" array into a Network. What remains of that entry's JSON becomes the
 * params that adapters read.
 */
package com.adivery.sdk

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

class AdNetworks(context: Context, private val placementType: String, private val placementId: String, private val userId: String?, private val count: Int, private val errorCount: Int) {
    private val screenOrientation: String
    var lastStatusCode: Int = 0
        private set

    init {
        // Orientation is read once here, so a rotation after construction is not reflected in
        // requestAd.
        this.screenOrientation = resolveOrientation(context)
    }

    fun requestAd(): AdResponse {
        try {
            val response = JsonPostRequest(AdRequestUrls.getAdRequestUrl(), buildRequestBody()).get()
            // Updated only when the request returns; if an exception is thrown, the earlier value
            // stays.
            lastStatusCode = response.statusCode
            return AdResponse(response.body, lastStatusCode)
        } catch (e: JSONException) {
            // JSON errors from building the body or parsing the response both surface as
            // AdRequestException, because AdResponse is constructed inside this try.
            throw AdRequestException("Internal error", e)
        }

    }

    /**
     * Any orientation other than landscape, including undefined, is sent as "PORTRAIT".
     */
    private fun resolveOrientation(context: Context) =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "LANDSCAPE" else "PORTRAIT"


    private fun buildRequestBody(): JSONObject {
        val body = JSONObject()
        body.put("placement_id", placementId)
        body.put("placement_type", placementType)
        body.put("screen_orientation", screenOrientation)
        body.put("count", count)
        body.put("error_count", errorCount)
        // TextUtils.isEmpty is true for both null and "", so in either case the user_id key is
        // omitted.
        if (!TextUtils.isEmpty(userId)) {
            body.put("user_id", userId)
        }
        return body
    }

    class AdResponse(data: JSONObject, val statusCode: Int) {
        /**
         * getJSONArray throws JSONException if "networks" is absent, which requestAd turns into
         * AdRequestException; array order is kept.
         */
        val networks:Array<Network> = data.getJSONArray("networks").let { networksArray ->
            Array(networksArray.length()) { index ->
                Network(networksArray.getJSONObject(index))
            }
        }
        val events: EventBuffer
        var logId: Long? = null

        init {
            events = EventBuffer(data.optJSONObject("events"))
        }
    }

    /**
     * Represents one network item from array of networks params
     * which comes from ad request endpoint
     */
    class Network(network: JSONObject) {
        val networkId: String = network.getString("id")
        val events: EventBuffer
        val fallbackTime: Int
        val params: JSONObject

        init {
            // The removals change the passed JSONObject itself, and params is that same object, so
            // it holds every key except "id" and "events".
            network.remove("id") //id will no longer be needed
            events = EventBuffer(network.optJSONObject("events"))
            network.remove("events") //events key will no longer be needed
            // optInt falls back to 10 when "fallback_time" is missing or not a number.
            fallbackTime = network.optInt("fallback_time", 10)
            this.params = network
        }
    }

}
