/*
 * Provides two stream helpers: copy drains a source into a sink in 16384-byte chunks and leaves
 * both streams open, so closing is the caller's job, for example through closeQuietly.
 */
package com.adivery.sdk

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object StreamCopyUtils {
    @Throws(IOException::class)
    fun copy(source: InputStream?, sink: OutputStream?) {
        if (source == null || sink == null) {
            throw IOException("Unable to copy from or to a null stream.")
        }
        var nRead: Int
        val data = ByteArray(16384)
        // Each pass writes only the nRead bytes the read filled, and a read of -1 ends the loop.
        while (source.read(data).also { nRead = it } != -1) {
            sink.write(data, 0, nRead)
        }
    }

    /**
     * A null stream is ignored, and close failures are logged instead of thrown.
     */
    fun closeQuietly(stream: Closeable?) {
        if (stream == null) {
            return
        }
        try {
            stream.close()
        } catch (e: Exception) {
            AdiveryLogger.logInfo("close stream failed")
        }
    }
}
