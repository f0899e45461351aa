/*
 * Turns a JSON ad response into an AdObject once the files it needs are downloaded. loadAd rejects
 * data with neither a "bundle" key nor a native placement, then runs parseAd through AdFuture and
 * passes the result to the consumer or reports the failure to the callback. buildAd starts one
 * download per bundle and media URL, builds each "extra_configs" entry through buildMediaAd with
 * the parent's bundle, waits for all its downloads and then calls preloadMedia. Media is stored as
 * an id-to-url JSONObject.
 */
package com.adivery.sdk

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedList
import java.util.function.Consumer

/**
 * Instances come only from the factory below. media maps media id to URL, and config is the JSON
 * exposed to the ad page.
 */
class AdObject<Callback : AdiveryCallback> private constructor(
    val bundleUrl: String,
    val media: JSONObject,
    val config: JSONObject,
    val landingUrl: ChooserIntentLauncher,
    val callback: Callback
) {

    /**
     * Built from the optional "events" object of config. optJSONObject yields null when that key
     * is missing or not an object.
     */
    val events: EventBuffer = EventBuffer(config.optJSONObject("events"))

    /**
     * Set by buildAd after construction. Objects built by buildMediaAd keep null here, so extras
     * never nest further.
     */
    var extraAds: List<AdObject<Callback>>? = null

    companion object AdObjectFactory {
        /**
         * Only JSONException is turned into AdRequestException. Any other exception from buildAd
         * or the downloads propagates unchanged.
         */
        fun <Callback : AdiveryCallback> parseAd(
            data: JSONObject,
            callback: Callback,
            mediaLoader: PreloadManager
        ) = try {
            buildAd(data, callback, mediaLoader)
        } catch (e: JSONException) {
            throw AdRequestException("Internal error: failed to parse ad params.", e)
        }

        /**
         * The message comes from e's cause only when that cause is an AdRequestException.
         * Otherwise the callback gets "Internal error". The return type lets it serve as a failure
         * handler.
         */
        private fun onLoadError(callback: AdiveryCallback, e: Throwable): Nothing? {
            AdiveryLogger.logErrorWithThrowable("Failed to load ad.", e)
            val cause = e.cause
            val message = if (cause is AdRequestException) cause.message else "Internal error"
            callback.onAdLoadFailed(message!!)
            return null
        }

        fun <Callback : AdiveryCallback> loadAd(
            data: JSONObject,
            callback: Callback,
            mediaLoader: PreloadManager,
            adObjectConsumer: Consumer<in AdObject<Callback>>
        ) {
            // This check is synchronous, so an empty response fails at once without starting any
            // async work.
            val isValidAd = data.has("bundle") || isNativeAd(data)
            if (!isValidAd) {
                callback.onAdLoadFailed("No ad available at the moment")
                return
            }
            AdFuture.supplyAsync { parseAd(data, callback, mediaLoader) }
                .onSuccess(adObjectConsumer)
                .onFailure { onLoadError(callback, it) }
        }

        /**
         * Any parse problem yields false, such as config not being an object or placement_type
         * missing.
         */
        fun isNativeAd(data: JSONObject): Boolean {
            return try {
                return data.has("config") &&
                        data.getJSONObject("config")
                            .getString("placement_type") == "NATIVE"
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Blocks until every download started here has finished. For example, a bundle plus two
         * media entries gives three futures to await.
         */
        fun <Callback : AdiveryCallback> buildAd(
            data: JSONObject,
            callback: Callback,
            mediaLoader: PreloadManager
        ): AdObject<Callback> {
            val futures: MutableList<AdFuture<*>> = LinkedList()

            // Stays empty when there is no "bundle" key. The same value is passed to the main
            // object and to every extra.
            var bundle = ""
            if (data.has("bundle")) {
                bundle = data.getString("bundle")
                val future = AdFuture.runAsync(FileCache.downloadTask(bundle))
                futures.add(future)
            }

            // "media" is required, and its absence throws JSONException, which parseAd rewraps.
            // Each entry {"id":"m1","url":"u"} adds "m1" -> "u" to the map and starts a download
            // of "u".
            val mediaArray = data.getJSONArray("media")
            val mediaUrisMap = JSONObject()
            repeat(mediaArray.length()) {
                val mediaData = mediaArray.getJSONObject(it)
                val uri = mediaData.getString("url")
                val id = mediaData.getString("id")
                mediaUrisMap.put(id, uri)
                val future = AdFuture.runAsync(FileCache.downloadTask(mediaData.getString("url")))
                futures.add(future)
            }

            val extraAdsArray: JSONArray? =
                data.optJSONObject("config")?.optJSONArray("extra_configs")

            val extraAds: MutableList<AdObject<Callback>> = mutableListOf()
            // Extras are built one after another. Each one waits for its own media while the main
            // downloads started above continue in parallel.
            extraAdsArray?.also {
                (0 until it.length())
                    .map { index -> it.getJSONObject(index) }
                    .forEach { adData -> extraAds.add(buildMediaAd(adData, bundle, callback, mediaLoader)) }
            }

            // Required here even though isNativeAd tolerates its absence. When it is missing, the
            // downloads above have already started.
            val config = data.getJSONObject("config")

            // preloadMedia runs only after every download future has completed.
            AdFuture.all(*futures.toTypedArray()).await()
            mediaLoader.preloadMedia(data)

            val adObject = AdObject(
                bundle,
                mediaUrisMap,
                config,
                ChooserIntentLauncher(config),
                callback
            )
            adObject.extraAds = extraAds

            return adObject
        }

        /**
         * Works like the media loop in buildAd, but the entry itself becomes the config and the
         * landing source, and the parent's bundle is reused.
         */
        private fun <Callback : AdiveryCallback> buildMediaAd(
            data: JSONObject,
            bundle: String,
            callback: Callback,
            mediaLoader: PreloadManager
        ): AdObject<Callback> {
            val futures: MutableList<AdFuture<*>> = LinkedList()

            val mediaArray = data.getJSONArray("media")
            val mediaUrisMap = JSONObject()
            repeat(mediaArray.length()) {
                val mediaData = mediaArray.getJSONObject(it)
                val uri = mediaData.getString("url")
                val id = mediaData.getString("id")
                mediaUrisMap.put(id, uri)
                val future = AdFuture.runAsync(FileCache.downloadTask(mediaData.getString("url")))
                futures.add(future)
            }

            // Mutates the caller's entry so the config handed to the page no longer carries the
            // media array. The id-to-url map replaces it.
            data.remove("media")

            AdFuture.all(*futures.toTypedArray()).await()
            mediaLoader.preloadMedia(data)

            return AdObject(
                bundle,
                mediaUrisMap,
                data,
                ChooserIntentLauncher(data),
                callback
            )
        }
    }
}
