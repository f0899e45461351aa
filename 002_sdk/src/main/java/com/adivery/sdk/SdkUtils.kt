/*
 * Provides helpers used across the SDK: reading a whole stream into a string, closing a resource
 * while logging any error, and reading a manifest flag.
 */
package com.adivery.sdk

import android.content.Context
import android.content.pm.PackageManager

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream

/**
 * Reads in 1024-byte chunks until read() returns -1, then decodes all collected bytes at once as
 * UTF-8. The stream is not closed here.
 */
fun readToString(inputStream: InputStream): String? {
    val outputStream = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    var read = inputStream.read(buffer)
    while (read != -1) {
        outputStream.write(buffer, 0, read)
        read = inputStream.read(buffer)
    }
    return outputStream.toString("UTF-8")
}

fun closeQuietly(closeable: Closeable?) {
    if (closeable != null) {
        try {
            closeable.close()
        } catch (e: Exception) {
            AdiveryLogger.logDebugWithThrowable("Failed to close closeable.", e)
        }
    }
}

/**
 * Reads the boolean manifest meta-data entry "com.adivery.sdk.TRACK_ADVERTISING_ID". It returns
 * true when the application has no meta-data, the key is absent, or the package lookup throws.
 */
fun isAdvertisingIdTrackingEnabled(context: Context): Boolean {
    try {
        val app = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        )
        val metaData = app.metaData
        if (metaData != null) {
            return metaData.getBoolean("com.adivery.sdk.TRACK_ADVERTISING_ID", true)
        }
    } catch (ignored: Exception) {
    }

    return true
}
