/*
 * Keeps a disk LRU cache of downloaded files, keyed by the hash of their URL. openCache (or
 * initCache) must run first. It creates the cache in an adivery-cache folder under the app cache
 * directory; until then lookups give null or false and downloads are not stored. downloadTask
 * wraps downloadFile in a Runnable, which skips URLs already cached, fetches over HTTP and streams
 * a 2xx body into one cache entry. getCachedFilePath and getCachedStream read that entry back.
 */
package com.adivery.sdk

import android.content.Context
import com.jakewharton.disklrucache.DiskLruCache
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object FileCache {

    private var lruCache: DiskLruCache? = null

    private fun downloadFile(url: String?) {
        // An entry already present means the file is not fetched again.
        if (contains(url)) {
            return AdiveryLogger.logDebug("cache $url already exists")
        }
        var conn: HttpURLConnection? = null
        var input: BufferedInputStream? = null
        try {
            val connectionUrl = URL(url)
            conn = connectionUrl.openConnection() as HttpURLConnection
            input = BufferedInputStream(conn.inputStream)
            val statusCode = conn.responseCode
            // Any status outside 200..299, such as 304 or 404, is only logged and nothing is
            // cached.
            if (statusCode in 200..299) {
                put(url, input)
            } else {
                AdiveryLogger.logDebug(
                    "VideoDownloader encountered unexpected statusCode: $statusCode"
                )
            }
        } catch (e: Exception) {
            AdiveryLogger.logDebugWithThrowable("FileDownloader internal error", e)
        } finally {
            IoUtils.closeQuietly(input)
            conn?.disconnect()
        }
    }

    fun initCache(context: Context?) {
        openCache(context)
    }

    fun downloadTask(url: String?): Runnable? {
        // A null URL gives a null Runnable instead of a task.
        return url?.let { objectUrl -> Runnable { downloadFile(objectUrl) } }
    }

    fun getCachedFilePath(url: String?): String? {
        val cache = lruCache ?: return null
        val cacheKey = toCacheKey(url)
        // DiskLruCache writes value index 0 of an entry to a file named key plus ".0", so this
        // points at the single stored value.
        val path = cache.getDirectory().toString() + File.separator + cacheKey + ".0"
        return if (File(path).exists()) path else null
    }

    fun getCachedStream(url: String?): InputStream? {
        return try {
            val cache = lruCache ?: return null
            cache.get(toCacheKey(url))?.getInputStream(0)
        } catch (e: IOException) {
            null
        }
    }

    fun openCache(context: Context?) {
        if (context == null) return
        // The cache is opened once; later calls keep the existing instance.
        if (lruCache == null) {
            val dir = getCacheDirectory(context) ?: return
            val cacheSize = getDefaultCacheSize(dir)
            try {
                // App version 1 and one value per entry, which is why index 0 is the only value
                // read and written.
                lruCache = DiskLruCache.open(dir, 1, 1, cacheSize)
            } catch (e: IOException) {
                AdiveryLogger.logDebug("cannot create lruCache")
            }
        }
    }

    private fun toCacheKey(url: String?): String {
        // Throws NullPointerException when url is null or hashUrl gives null.
        return hashUrl(url!!)!!
    }

    private fun getCacheDirectory(context: Context): File? {
        val cacheDir = context.cacheDir ?: return null
        val cachePath = cacheDir.path + File.separator + "adivery-cache"
        return File(cachePath)
    }

    private operator fun contains(url: String?): Boolean {
        return try {
            val cache = lruCache ?: return false
            cache.get(toCacheKey(url)) != null
        } catch (e: IOException) {
            false
        }
    }

    private fun put(url: String?, value: InputStream): Boolean {
        val cache = lruCache ?: return false
        var editor: DiskLruCache.Editor? = null
        try {
            // edit gives null while another edit of the same key is open, and that case returns
            // false without writing.
            editor = cache.edit(toCacheKey(url)) ?: return false
            val cacheOut = BufferedOutputStream(editor.newOutputStream(0))
            IoUtils.copyStream(value, cacheOut)
            cacheOut.flush()
            cacheOut.close()
            lruCache!!.flush()
            // Commit comes after the output stream is closed, so only a fully copied body becomes
            // readable; on any exception the editor is aborted and the partial entry is dropped.
            editor.commit()
            return true
        } catch (e: Exception) {
            AdiveryLogger.logDebugWithThrowable("cannot put into cache", e)
            try {
                editor?.abort()
            } catch (ex: IOException) {
                // ignored
            }
        }
        return false
    }
}
