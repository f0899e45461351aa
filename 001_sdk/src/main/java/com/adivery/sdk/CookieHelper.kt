/*
 * Bridges HttpURLConnection and a PersistentCookieStore for the whole process, and initCookieStore
 * must run first. After that, applyCookies fills a request's Cookie header from cookies matching
 * its URL, and storeCookies saves the cookies from every Set-Cookie header of a response under the
 * response URL.
 */
package com.adivery.sdk

import android.content.Context
import android.text.TextUtils
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URISyntaxException

// keeps cookies received in responses and sends them with later requests
object CookieHelper {
    private var cookieStore: PersistentCookieStore? = null

    fun initCookieStore(context: Context) {
        cookieStore = PersistentCookieStore(context)
    }

    fun applyCookies(connection: HttpURLConnection) {
        try {
            // Joins the string forms of the matched cookies with ';'. If initCookieStore has not
            // run, the !! throws NullPointerException.
            connection.setRequestProperty("Cookie", TextUtils.join(";", cookieStore!!.get(connection.url.toURI())))
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    fun storeCookies(connection: HttpURLConnection) {
        try {
            val uri = connection.url.toURI()
            for ((key, value) in connection.headerFields) {
                // HttpURLConnection reports the status line under a null key, so that entry is
                // skipped.
                if (key == null) {
                    continue
                }
                if (key.equals("Set-Cookie", ignoreCase = true)) {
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
