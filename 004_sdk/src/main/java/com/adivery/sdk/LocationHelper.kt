/*
 * Finds a device location for the SDK. It first tries a remembered fix or a last known fix from
 * the providers, then the network provider, and gives back null when anything throws. lastLocation
 * keeps the first fix found for the life of the process, so later calls return it without asking
 * LocationManager again.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager

object LocationHelper {
    private var lastLocation: Location? = null

    @JvmStatic
    fun findLocation(context: Context): Location? {
        return try {
            // Permission problems such as a SecurityException from getLastKnownLocation end up in
            // this catch and give null.
            queryLocation(context) ?: getNetworkLocation(context)
        } catch (e: Exception) {
            null
        }
    }

    @SuppressLint("MissingPermission")
    private fun getNetworkLocation(context: Context): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }

    @SuppressLint("MissingPermission")
    private fun queryLocation(context: Context): Location? {
        // Once a fix is stored, it is returned on every later call and is never refreshed.
        lastLocation?.let {
            return it
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // The second argument, true, restricts the search to enabled providers that match the
        // low-power, coarse criteria.
        val bestProvider = locationManager.getBestProvider(createCriteria(), true)

        bestProvider?.let { provider ->
            val location = locationManager.getLastKnownLocation(provider)

            location?.let {
                lastLocation = location
                return location
            }
        }

        // If the best provider has no fix, every provider LocationManager lists is tried in order,
        // and the first non-null fix is stored and returned.
        locationManager.allProviders.forEach { provider ->
            val location = locationManager.getLastKnownLocation(provider)

            location?.let {
                lastLocation = it
                return it
            }
        }

        return null
    }

    /**
     * The criteria ask for no speed, altitude or bearing data and allow no cost, which keeps the
     * choice of provider cheap.
     */
    private fun createCriteria(): Criteria {
        val criteria = Criteria()
        criteria.powerRequirement = Criteria.POWER_LOW
        criteria.accuracy = Criteria.ACCURACY_COARSE
        criteria.isSpeedRequired = false
        criteria.isAltitudeRequired = false
        criteria.isBearingRequired = false
        criteria.isCostAllowed = false
        return criteria
    }
}
