/*
 * Maps event names to arrays of tracking URLs and sends every URL of a named event to the fetcher.
 */
package com.adivery.sdk

import org.json.JSONObject

class EventTracker(initialParams: JSONObject?) {
    @JvmField
    val params: JSONObject = initialParams ?: JSONObject()
    @JvmField
    val urlFetcher = TrackingUrlFetcher()

    fun enqueueEvents(eventName: String?) {
        // A null or unknown name yields no array, so nothing is tracked.
        val trackedEvents = params.optJSONArray(eventName)
        if (trackedEvents != null) {
            for (i in 0 until trackedEvents.length()) {
                urlFetcher.track(trackedEvents.optString(i))
            }
        }
    }
}
