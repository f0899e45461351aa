/*
 * Returns the device advertising ID through the Google Play services identifier client, or null
 * when that class is not on the classpath or the lookup throws.
 */
package com.adivery.sdk

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdvertisingIdHelper {

    @JvmStatic
    fun getAdvertisingId(context: Context): String? {
        if (!isGmsAvailable()) {
            return null
        }

        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext).id
        } catch (exception: Exception) {
            Log.d("Adivery", "Cannot get hms advertising id.")
            null
        }
    }

    @JvmStatic
    fun isGmsAvailable(): Boolean {
        return try {
            // Loading the class by name probes for the optional library, so its absence yields
            // false instead of a crash.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            true
        } catch (exception: ClassNotFoundException) {
            false
        }
    }
}
