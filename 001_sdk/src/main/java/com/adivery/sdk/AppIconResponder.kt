/*
 * Answers WebView resource requests from local data. A URL equal to the stored icon URL gets the
 * stored icon stream. Any other URL gets a FileCache stream typed by its extension, if one is
 * cached. Otherwise the result is null, and the WebView loads the resource itself.
 */
package com.adivery.sdk

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

class AppIconResponder {
    private var iconUrl: String? = null
    private var iconStream: InputStream? = null

    fun shouldIntercept(uri: Uri): WebResourceResponse? {
        return this.interceptUrl(uri.scheme + "://" + uri.host + uri.path)
    }

    fun interceptUrl(url: String): WebResourceResponse? {
        if (url == iconUrl) {
            try {
                // The mime type is sniffed from the stream's header; on IOException the lookup
                // falls through to the file cache.
                val mime = URLConnection.guessContentTypeFromStream(iconStream)
                return WebResourceResponse(mime, "UTF-8", iconStream)
            } catch (e: IOException) {
                AdLogger.debug("cannot find mime type of app icon.")
            }
        }

        val assetMime = this.mimeTypeOf(url)
        FileCache.getCachedStream(url)?.also {
            return WebResourceResponse(assetMime, "UTF-8", it)
        }
        return null
    }

    fun setIcon(url: String?, stream: InputStream?) {
        // A null stream leaves any earlier icon URL and stream in place.
        if (stream == null) {
            return
        }
        this.iconUrl = url
        this.iconStream = stream
    }

    private fun mimeTypeOf(url: String): String? {
        // Maps the URL's extension to a mime type, which can be null when the extension is not
        // recognized.
        MimeTypeMap.getFileExtensionFromUrl(url)?.also {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        }

        return null
    }
}
