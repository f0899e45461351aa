/*
 * Bridges HttpURLConnection and the SharedPreferences-backed cookie store. install must run first
 * to create the store; applyCookies then attaches matching cookies before a request, and
 * storeCookies saves the response's Set-Cookie headers.
 */
package com.adivery.sdk

import android.content.Context
import android.text.TextUtils
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URISyntaxException

internal object CookieManager {
    var cookieStore: SharedPreferencesCookieStore? = null

    fun install(context: Context) {
        cookieStore = SharedPreferencesCookieStore(context)
    }

    fun applyCookies(connection: HttpURLConnection) {
        try {
            val store = cookieStore!!
            val uri = connection.url.toURI()
            // Cookies are joined with ';' and no space; an empty list gives an empty Cookie
            // header.
            connection.setRequestProperty("Cookie", TextUtils.join(";", store.get(uri)))
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    fun storeCookies(connection: HttpURLConnection) {
        try {
            val uri = connection.url.toURI()
            val headerFields = connection.headerFields
            for ((key, value) in headerFields) {
                // The status-line entry of headerFields has a null key, hence the null check.
                if (key != null && key.equals("Set-Cookie", ignoreCase = true)) {
                    for (header in value) {
                        for (cookie in HttpCookie.parse(header)) {
                            cookieStore!!.add(uri, cookie)
                        }
                    }
                }
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }
}
