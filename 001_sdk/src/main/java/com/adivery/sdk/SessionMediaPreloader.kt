/*
 * Starts background downloads into the file cache for each entry of the preload_media array.
 */
package com.adivery.sdk

import android.text.TextUtils
import java.util.LinkedList
import org.json.JSONObject

class SessionMediaPreloader() {
    fun preloadMedia(params: JSONObject?) {
        if(params==null)
            return;
        val newMediaList = LinkedList<AdFuture<Void?>>()
        // A missing preload_media array ends the call without starting any downloads.
        val preloadMedia = params.optJSONArray("preload_media") ?: return
        val mediaCount = preloadMedia.length()
        for(i in 0 until mediaCount) {
            val item = preloadMedia.optJSONObject(i) ?: continue
            val url = item.optString("url")
            val ext = item.optString("extension")
            // Entries with an empty url or extension are skipped; the extension is only checked
            // here.
            if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(ext)) {
                val task = FileCache.downloadTask(url)
                newMediaList.add(AdFuture.runAsync(task))
            }
        }
        // Combines the started downloads into one future.
        AdFuture.all(*newMediaList.toTypedArray())
    }
}
