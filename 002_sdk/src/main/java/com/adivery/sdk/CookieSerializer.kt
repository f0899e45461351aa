/*
 * Converts java.net.HttpCookie to and from a JSON string so cookies can be stored as text.
 * serializeCookie writes each attribute under a snake_case key and deserializeCookie reads them
 * back; both log a JSONException and return null instead of throwing.
 */
package com.adivery.sdk

import java.net.HttpCookie

import org.json.JSONException
import org.json.JSONObject

object CookieSerializer {

    fun deserializeCookie(serializedCookie: String?): HttpCookie? {
        try {
            val cookieObject = JSONObject(serializedCookie)
            // name and value are required: getString throws JSONException when either is missing,
            // so the method logs and returns null.
            val cookie = HttpCookie(cookieObject.getString("name"), cookieObject.getString("value"))
            // Optional attributes are set only when their key is present, leaving HttpCookie's own
            // defaults otherwise, such as -1 for max_age.
            if (cookieObject.has("comment")) {
                cookie.comment = cookieObject.getString("comment")
            }
            if (cookieObject.has("comment_url")) {
                cookie.commentURL = cookieObject.getString("comment_url")
            }
            if (cookieObject.has("domain")) {
                cookie.domain = cookieObject.getString("domain")
            }
            if (cookieObject.has("max_age")) {
                cookie.maxAge = cookieObject.getLong("max_age")
            }
            if (cookieObject.has("path")) {
                cookie.path = cookieObject.getString("path")
            }
            if (cookieObject.has("portlist")) {
                cookie.portlist = cookieObject.getString("portlist")
            }
            if (cookieObject.has("version")) {
                cookie.version = cookieObject.getInt("version")
            }
            if (cookieObject.has("secure")) {
                cookie.secure = cookieObject.getBoolean("secure")
            }
            if (cookieObject.has("discard")) {
                cookie.discard = cookieObject.getBoolean("discard")
            }
            return cookie
        } catch (e: JSONException) {
            AdiveryLogger.logDebugWithThrowable("Cookie deserialization error", e)
        }
        return null
    }

    fun serializeCookie(cookie: HttpCookie): String? {
        try {
            val cookieObject = JSONObject()
            cookieObject.put("name", cookie.name)
            cookieObject.put("value", cookie.value)
            // Android's JSONObject.put removes the key when the value is null, so an unset
            // comment, domain or path is omitted and the has() checks in deserializeCookie skip
            // it.
            cookieObject.put("comment", cookie.comment)
            cookieObject.put("comment_url", cookie.commentURL)
            cookieObject.put("domain", cookie.domain)
            cookieObject.put("max_age", cookie.maxAge)
            cookieObject.put("path", cookie.path)
            cookieObject.put("portlist", cookie.portlist)
            cookieObject.put("version", cookie.version)
            cookieObject.put("secure", cookie.secure)
            cookieObject.put("discard", cookie.discard)
            return cookieObject.toString()
        } catch (e: JSONException) {
            AdiveryLogger.logDebugWithThrowable("Cookie serialization error", e)
        }
        return null
    }

}
