package com.adivery.sdk

import java.util.LinkedList
import org.json.JSONException
import org.json.JSONObject

internal class AdObject<Callback : AdEventListener>(
    val bundle: String,
    val media: JSONObject,
    val config: JSONObject,
    val landingUrl: LandingIntentLauncher,
    val callback: Callback?
) {
    val events: EventTracker

    init {
        // optJSONObject passes null to EventTracker when config has no "events" object.
        events = EventTracker(config.optJSONObject("events"))
    }

    companion object {
        fun <Callback : AdEventListener> create(
            data: JSONObject,
            mediaLoader: MediaPreloader,
            callback: Callback?
        ): AdObject<Callback> {
            try {
                // Caching of the bundle and every media url starts at once. The method then blocks
                // until all of them finish, before preloadMedia runs.
                val all = LinkedList<AsyncResult<*>>()
                val bundle = data.getString("bundle")
                all.add(AsyncResult.runAsync(AssetStore.cache(bundle)))
                val jsonArray = data.getJSONArray("media")
                val media = JSONObject()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val url = jsonObject.getString("url")
                    // Maps each media id to its url. A repeated id keeps the last url.
                    media.put(jsonObject.getString("id"), url)
                    all.add(AsyncResult.runAsync(AssetStore.cache(jsonObject.getString("url"))))
                }
                // A missing config throws after the cache tasks have started but before they are
                // awaited.
                val config = data.getJSONObject("config")
                AsyncResult.all(*all.toTypedArray()).await()
                mediaLoader.preloadMedia(data)
                return AdObject<Callback>(
                    bundle,
                    media,
                    config,
                    LandingIntentLauncher(config),
                    callback
                )
            } catch (e: JSONException) {
                throw AdException("Internal error: failed to parse ad params.", e)
            }
        }

        fun <Callback : AdEventListener> load(
            data: JSONObject,
            callback: Callback?,
            mediaLoader: MediaPreloader,
            adObjectConsumer: CallbackFuture<in AdObject<Callback>>
        ) {
            // Checked before any async work starts, so a missing bundle reports "No Ad found to
            // show" at once.
            if (!data.has("bundle")) {
                callback!!.onAdLoadFailed("No Ad found to show")
                return
            }
            AsyncResult.runAsync(
                ValueSupplier { create(data, mediaLoader, callback) }
            )
                .onSuccess(adObjectConsumer)
                .onError { e: Throwable -> onLoadError(callback, e) }
        }

        private fun onLoadError(callback: AdEventListener?, e: Throwable): Void? {
            AdLogger.error("Failed to load ad.", e)
            // The message comes from e.cause, not from e itself. When the cause is not an
            // AdException, the callback gets "Internal error".
            val message = if (e.cause is AdException) (e.cause as AdException).message else "Internal error"
            callback!!.onAdLoadFailed(message!!)
            return null
        }
    }
}
