/*
 * Builds a ready-to-show ad from one server ad entry. create downloads the bundle and every media
 * URL through FileCache in parallel and waits for all of them, then preloads session media and
 * wraps the parsed parts with a LandingUrl derived from config. load runs create on AdFuture's
 * async path and hands the result to the consumer, or routes the failure to the ad callback.
 * Malformed or missing JSON fields surface as AdRequestException.
 */
package com.adivery.sdk

import java.util.LinkedList
import org.json.JSONException
import org.json.JSONObject
import java.util.function.Consumer
import java.util.function.Supplier

internal class CachedAdObject<Callback : AdEventListener>(
    val bundle: String,
    val media: JSONObject,
    val config: JSONObject,
    val landingUrl: LandingUrl,
    val callback: Callback?
) {
    /**
     * Event tracking comes from the optional "events" object inside config, which may be absent.
     */
    val events: EventTracker

    init {
        events = EventTracker(config.optJSONObject("events"))
    }

    companion object {
        fun <Callback : AdEventListener> create(
            data: JSONObject,
            mediaLoader: SessionMediaPreloader,
            callback: Callback?
        ): CachedAdObject<Callback> {
            try {
                val all = LinkedList<AdFuture<*>>()
                // getString throws JSONException when "bundle" is missing, so parse errors end up
                // in the catch below.
                val bundle = data.getString("bundle")
                all.add(AdFuture.runAsync(FileCache.downloadTask(bundle)))
                val jsonArray = data.getJSONArray("media")
                val media = JSONObject()
                // Each media entry adds one download, so the futures list holds the bundle
                // download plus one per media item; for two media items it has three.
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val url = jsonObject.getString("url")
                    media.put(jsonObject.getString("id"), url)
                    all.add(AdFuture.runAsync(FileCache.downloadTask(jsonObject.getString("url"))))
                }
                val config = data.getJSONObject("config")
                // Blocks the calling thread until every download future finishes; preloading and
                // construction happen only after that.
                AdFuture.all(*all.toTypedArray()).await()
                mediaLoader.preloadMedia(data)
                return CachedAdObject<Callback>(
                    bundle,
                    media,
                    config,
                    LandingUrl(config),
                    callback
                )
            } catch (e: JSONException) {
                throw AdRequestException("Internal error: failed to parse ad params.", e)
            }
        }

        fun <Callback : AdEventListener> load(
            data: JSONObject,
            callback: Callback?,
            mediaLoader: SessionMediaPreloader,
            adObjectConsumer: Consumer<in CachedAdObject<Callback>>
        ) {
            // A response without "bundle" means no fill; this fails synchronously without starting
            // any download. callback must be non-null here, because !! throws otherwise.
            if (!data.has("bundle")) {
                callback!!.onAdLoadFailed("No Ad found to show")
                return
            }
            // create blocks, so it runs inside supplyAsync rather than on the caller's thread.
            AdFuture.supplyAsync(
                Supplier { create(data, mediaLoader, callback) }
            )
                .onSuccess(adObjectConsumer)
                .onFailure { e: Throwable -> onLoadError(callback, e) }
        }

        private fun onLoadError(callback: AdEventListener?, e: Throwable): Void? {
            AdLogger.error("Failed to load ad.", e)
            // The message comes from e.cause, not from e itself. When the cause is not an
            // AdRequestException, the callback gets "Internal error".
            val message = if (e.cause is AdRequestException) (e.cause as AdRequestException).message else "Internal error"
            callback!!.onAdLoadFailed(message!!)
            return null
        }
    }
}
