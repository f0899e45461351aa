/*
 * Reads the "preload_media" array from a config object and starts an asynchronous FileCache
 * download for each entry that has both a url and an extension, then blocks until every started
 * download completes.
 */
package com.adivery.sdk

import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList
import com.adivery.sdk.AdFuture as AsyncResult

class MediaPreloader {

    fun preloadMedia(config: JSONObject?) {
        if (config == null) {
            return
        }
        val preloadMedia: JSONArray = config.optJSONArray("preload_media") ?: return
        val tasks: LinkedList<AsyncResult<*>> = LinkedList<AsyncResult<*>>()
        for (i in 0 until preloadMedia.length()) {
            val media: JSONObject = preloadMedia.optJSONObject(i) ?: continue
            val url: String = media.optString("url")
            val extension: String = media.optString("extension")
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(extension)) {
                continue
            }
            tasks.add(AsyncResult.runAsync(FileCache.downloadTask(url)))
        }
        // join blocks the calling thread until all collected downloads finish.
        AsyncResult.all(*tasks.toTypedArray<AsyncResult<*>>()).join()
    }

}
