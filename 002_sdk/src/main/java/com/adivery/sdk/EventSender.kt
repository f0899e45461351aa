package com.adivery.sdk

import kotlin.math.min

class EventSender {
    private val sentEvents: MutableSet<String> = HashSet()

    private fun sendEventTask(url: String) {
        try {
            UrlPinger.ping(url)
            AdiveryLogger.logDebug("submit event $url successful")
            sentEvents.add(url)
            // The counter resets on success. Each failure raises it by one, capped at 5.
            UrlPinger.activeCount = 0
        } catch (e: Exception) {
            UrlPinger.activeCount += 1
            UrlPinger.activeCount = min(5, UrlPinger.activeCount)
            // A failed ping is retried through send, which skips URLs already in sentEvents.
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
