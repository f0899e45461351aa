/*
 * Persists boolean flags in a private SharedPreferences file; a key never saved reads as false.
 */
package com.adivery.sdk

import android.content.Context

class PrefsStore constructor(private val context: Context) {

    private var prefs = context.getSharedPreferences("SharedPreferencesAdivery21209po", Context.MODE_PRIVATE)

    // shared prefs

    fun saveBoolean(key: String, value: Boolean) {
        with(prefs.edit()) {
            putBoolean(key, value)
            // apply commits to memory at once and writes to disk in the background.
            apply()
        }
    }

    fun loadBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

}
