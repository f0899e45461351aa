package com.adivery.sdk

import android.content.ContentValues

/**
 * Puts a value only when it is not null, so an update leaves the other columns as they are.
 */
object ContentValuesHelper {

    fun put(values: ContentValues, key: String, value: String?) {
        if (value != null) values.put(key, value)
    }

    fun put(values: ContentValues, key: String, value: Boolean?) {
        if (value != null) values.put(key, value)
    }
}
