/*
 * Keeps one process-wide PrefsCookieStore. init must run before applyCookies or saveCookies,
 * because both dereference the store with !! and otherwise throw NullPointerException. A URL that
 * can't be turned into a URI is only printed, and the request goes on without cookies being sent
 * or stored.
 */
package com.adivery.sdk

import android.content.Context
import android.text.TextUtils
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URISyntaxException

/*
 * Sends stored cookies with HttpURLConnection requests and stores the
 * cookies that come back in Set-Cookie headers.
 */
object CookieBridge {
    private var cookieStore: PrefsCookieStore? = null

    fun init(context: Context) {
        cookieStore = PrefsCookieStore(context)
    }

    fun applyCookies(connection: HttpURLConnection) {
        try {
            val url = connection.url.toURI()
            // Cookies are joined with a bare semicolon and no following space.
            connection.setRequestProperty("Cookie", TextUtils.join(";", cookieStore!!.get(url)))
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }

    }

    fun saveCookies(connection: HttpURLConnection) {
        try {
            val url = connection.url.toURI()
            val headerFields = connection.headerFields
            for ((key, headerValues) in headerFields) {
                // The null check skips the null key that HttpURLConnection uses for the status
                // line.
                if (key != null && key.equals("Set-Cookie", ignoreCase = true)) {
                    for (header in headerValues) {
                        // A malformed header makes HttpCookie.parse throw
                        // IllegalArgumentException, which the URISyntaxException catch below does
                        // not handle.
                        for (cookie in HttpCookie.parse(header)) {
                            cookieStore!!.add(url, cookie)
                        }
                    }
                }
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }

    }
}
