/*
 * Converts HttpCookie objects to and from JSON strings so cookies can be stored as text and
 * rebuilt later. serialize writes every cookie attribute plus a saved_at timestamp. deserialize
 * reads them back and uses that timestamp to shorten a positive max age by the time spent in
 * storage. Both return null instead of throwing when a JSONException occurs.
 */
package com.adivery.sdk

import java.net.HttpCookie
import org.json.JSONException
import org.json.JSONObject

object HttpCookieSerializer {

    fun deserialize(serializedCookie: String?): HttpCookie? {
        return try {
            // name and value are required: if either is missing, getString throws and the whole
            // call returns null. Every other attribute is applied only when its key is present.
            val cookieData = JSONObject(serializedCookie)
            val cookie = HttpCookie(cookieData.getString("name"), cookieData.getString("value"))
            if (cookieData.has("comment")) {
                cookie.comment = cookieData.getString("comment")
            }
            if (cookieData.has("comment_url")) {
                cookie.commentURL = cookieData.getString("comment_url")
            }
            if (cookieData.has("domain")) {
                cookie.domain = cookieData.getString("domain")
            }
            if (cookieData.has("max_age")) {
                // A positive max age counts from when the cookie was saved, not from this reload.
                val maxAge = cookieData.getLong("max_age")
                val savedAt = cookieData.optLong("saved_at", System.currentTimeMillis())
                // For example, max_age 3600 saved 600000 ms ago leaves 3600 - 600 = 3000 seconds.
                // A cookie older than its max age gets 0, and a max age of 0 or -1 is kept
                // unchanged.
                cookie.maxAge = if (maxAge > 0) maxOf(0L, maxAge - (System.currentTimeMillis() - savedAt) / 1000) else maxAge
            }
            if (cookieData.has("path")) {
                cookie.path = cookieData.getString("path")
            }
            if (cookieData.has("portlist")) {
                cookie.portlist = cookieData.getString("portlist")
            }
            if (cookieData.has("version")) {
                cookie.version = cookieData.getInt("version")
            }
            if (cookieData.has("secure")) {
                cookie.secure = cookieData.getBoolean("secure")
            }
            if (cookieData.has("discard")) {
                cookie.discard = cookieData.getBoolean("discard")
            }
            cookie
        } catch (error: JSONException) {
            AdLogger.debug("Cookie deserialization error", error)
            null
        }
    }

    fun serialize(cookie: HttpCookie): String? {
        return try {
            val cookieData = JSONObject()
            cookieData.put("name", cookie.name)
            cookieData.put("value", cookie.value)
            // org.json removes a key when put is given a null value, so a null comment, comment
            // URL, domain, path or portlist is left out and deserialize keeps the HttpCookie
            // default for it.
            cookieData.put("comment", cookie.comment)
            cookieData.put("comment_url", cookie.commentURL)
            cookieData.put("domain", cookie.domain)
            // maxAge is stored as-is, including -1, which HttpCookie uses for no max age, with the
            // save time it counts from.
            cookieData.put("max_age", cookie.maxAge)
            cookieData.put("saved_at", System.currentTimeMillis())
            cookieData.put("path", cookie.path)
            cookieData.put("portlist", cookie.portlist)
            cookieData.put("version", cookie.version)
            cookieData.put("secure", cookie.secure)
            cookieData.put("discard", cookie.discard)
            cookieData.toString()
        } catch (error: JSONException) {
            AdLogger.debug("Cookie serialization error", error)
            null
        }
    }
}
