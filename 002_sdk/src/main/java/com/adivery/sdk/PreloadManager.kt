/*
 * Starts background downloads through FileCache for each preload_media entry that has both a url
 * and an extension.
 */
package com.adivery.sdk

import android.text.TextUtils
import org.json.JSONObject
import java.util.LinkedList

class PreloadManager {

    fun preloadMedia(params: JSONObject?) {
        // A null params object, a missing array, non-object entries and entries with an empty url
        // or extension are skipped without any error.
        if (params == null) return

        val tasks = LinkedList<AdFuture<*>>()
        val media = params.optJSONArray("preload_media") ?: return

        for (i in 0 until media.length()) {
            val asset = media.optJSONObject(i) ?: continue

            val url = asset.optString("url")
            val extension = asset.optString("extension")

            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(extension)) continue

            val task = AdFuture.runAsync(FileCache.downloadTask(url))
            tasks.add(task)
        }

        AdFuture.allOf(*tasks.toTypedArray())
    }

}
