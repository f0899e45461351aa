package com.adivery.sdk

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * copyStream copies in 16 KiB chunks until read returns -1 and leaves both streams open.
 * closeQuietly ignores null and logs a failed close instead of throwing.
 */
object StreamUtils {
    @Throws(IOException::class)
    fun copyStream(input: InputStream?, output: OutputStream?) {
        if (input == null || output == null) {
            // Null streams are reported as IOException so callers need only one error path.
            throw IOException("Unable to copy from or to a null stream.")
        }
        val buffer = ByteArray(1024 * 16)
        var bytesRead: Int
        while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
        }
    }

    fun closeQuietly(closeable: Closeable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (e: Exception) {
            AdLogger.debug("close stream failed")
        }
    }
}
