/*
 * Holds a JSON object that maps event names to arrays of URLs; enqueueEvents passes each URL
 * stored under one name to an EventSender through resend.
 */
package com.adivery.sdk

import org.json.JSONObject

class EventBuffer(event: JSONObject?) {

    val events: JSONObject

    init {
        events = event ?: JSONObject()
    }

    private val queue: EventSender = EventSender()

    fun enqueueEvents(eventName: String?) {
        events.optJSONArray(eventName)?.let { eventUrls ->
            (0 until eventUrls.length()).map { eventUrls.optString(it) }.forEach { event ->
                queue.resend(event)
            }
        }
    }

    override fun toString(): String = events.toString()

}
