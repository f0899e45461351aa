/*
 * Sends each event URL once by pinging it on the shared UrlPinger executor. A URL is recorded as
 * sent only after a successful ping. A failure increments the shared failure count and immediately
 * queues the URL again.
 */
package com.adivery.sdk

import kotlin.math.min

class EventSender {
    private val sentEvents: MutableSet<String> = HashSet()

    private fun sendEventTask(url: String) {
        try {
            UrlPinger.ping(url)
            AdiveryLogger.logDebug("submit event $url successful")
            sentEvents.add(url)
            UrlPinger.pingFailureCount = 0
        } catch (e: Exception) {
            UrlPinger.pingFailureCount += 1
            // The count stays in the range 0 to 5. A success resets it to 0.
            UrlPinger.pingFailureCount = min(5, UrlPinger.pingFailureCount)
            resend(url)
        }
    }

    fun resend(url: String) {
        send(url)
    }

    private fun send(url: String) {
        if (sentEvents.contains(url)) {
            AdiveryLogger.logDebug("Event $url already sent")
            return
        }
        AdFuture.execute({ sendEventTask(url) }, UrlPinger.executor)
    }
}
