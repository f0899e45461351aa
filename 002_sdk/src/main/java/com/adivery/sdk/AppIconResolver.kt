/*
 * Answers WebView resource requests from local data. If the URL exactly matches the registered app
 * icon, that stream is returned; otherwise a FileCache entry is returned, with its MIME type
 * guessed from the file extension. A null result means nothing local matches.
 */
package com.adivery.sdk

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

class AppIconResolver {

    private var appIconUrl: String? = null
    private var appIconStream: InputStream? = null

    fun setAppIcon(url: String?, iconStream: InputStream?) {
        // A null stream leaves any earlier icon registration in place.
        if (iconStream == null) {
            return
        }
        this.appIconUrl = url
        this.appIconStream = iconStream
    }

    fun resolveUri(uri: Uri): WebResourceResponse? {
        // Rebuilds the URL from scheme, host and path only, so query, fragment and port are
        // dropped before matching.
        val url = "${uri.scheme}://${uri.host}${uri.path}"
        return openResource(url)
    }

    fun openResource(url: String): WebResourceResponse? {
        if (url == appIconUrl) {
            try {
                val mime = URLConnection.guessContentTypeFromStream(appIconStream)
                return WebResourceResponse(mime, "UTF-8", appIconStream)
            } catch (e: IOException) {
                AdiveryLogger.logDebug("cannot find mime type of app icon.")
            }
        }

        val mime = guessMimeType(url)
        val cachedFile = FileCache.getCachedStream(url)
        return if (cachedFile != null) {
            WebResourceResponse(mime, "UTF-8", cachedFile)
        } else null

    }

    private fun guessMimeType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return if (extension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        } else null
    }
}
