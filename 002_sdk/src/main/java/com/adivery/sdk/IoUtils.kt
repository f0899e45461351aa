/*
 * Stream helpers: copyStream copies everything from one stream to another in 16 KB chunks until
 * read returns -1, leaving both streams open. closeQuietly closes a stream and logs instead of
 * throwing on failure.
 */
package com.adivery.sdk

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object IoUtils {

    @Throws(IOException::class)
    fun copyStream(inputStream: InputStream?, outputStream: OutputStream?) {
        if (inputStream == null || outputStream == null) {
            throw IOException("Unable to copy from or to a null stream.")
        }
        val buffer = ByteArray(16 * 1024)
        var read = inputStream.read(buffer)
        while (read != -1) {
            outputStream.write(buffer, 0, read)
            read = inputStream.read(buffer)
        }
    }

    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: Exception) {
            AdiveryLogger.logDebug("close stream failed")
        }
    }
}
