/*
 * Keeps cookies in a map from a store URI to a cookie set and reloads them at construction. Each
 * cookie is mirrored into SharedPreferences under the key "<store uri>|<cookie name>". Cookies are
 * filed under a URI built from their own domain and path. Lookups gather every set whose host and
 * path match the request and prune expired cookies from both memory and preferences. Public
 * methods are synchronized on the instance.
 */
package com.adivery.sdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.net.URISyntaxException

class PersistentCookieStore(context: Context) : CookieStore {
    private val prefs: SharedPreferences
    /**
     * Keyed by buildStoreUri results. A set holds cookies that HttpCookie.equals tells apart by
     * name, domain or path.
     */
    private var cookies: HashMap<URI, MutableSet<HttpCookie>>

    init {
        prefs = context.getSharedPreferences("AdiveryCookieStore", Context.MODE_PRIVATE)
        cookies = HashMap()
        loadCookies()
    }

    /**
     * Removing first lets a newer cookie with the same name, domain and path replace the stored
     * one, since HashSet.add keeps an existing equal element. Its preference entry is overwritten
     * too.
     */
    @Synchronized
    override fun add(cookieUri: URI, cookie: HttpCookie) {
        val uri = buildStoreUri(cookieUri, cookie)
        var cookiesForUri: MutableSet<HttpCookie>? = cookies[uri]
        if (cookiesForUri == null) {
            cookiesForUri = HashSet()
            cookies[uri] = cookiesForUri
        }
        cookiesForUri.remove(cookie)
        cookiesForUri.add(cookie)
        saveCookie(uri, cookie)
    }

    @Synchronized
    override fun get(uri: URI): List<HttpCookie> {
        return collectCookies(uri)
    }

    @Synchronized
    override fun getCookies(): List<HttpCookie> {
        val result: MutableList<HttpCookie> = ArrayList()
        for (uri in cookies.keys) {
            result.addAll(collectCookies(uri))
        }
        return result
    }

    @Synchronized
    override fun getURIs(): List<URI> {
        return ArrayList(cookies.keys)
    }

    @Synchronized
    override fun remove(uri: URI, cookie: HttpCookie): Boolean {
        // Looks only under the exact key given, such as one from getURIs. Preferences change only
        // when the in-memory set held the cookie.
        val result = cookies[uri]?.remove(cookie) ?: false
        if (result)
            removeCookie(uri, cookie)
        return result
    }

    @Synchronized
    override fun removeAll(): Boolean {
        cookies.clear()
        clearAll()
        return true
    }

    private fun loadCookies() {
        cookies.clear()
        val allEntries = prefs.all
        for ((key, value) in allEntries) {
            // A limit of 2 splits at the first '|', so a key "<uri>|<name>" yields <uri>.
            val keys = key.split("\\|".toRegex(), 2).toTypedArray()
            try {
                val uri = URI(keys[0])
                val cookie = HttpCookieSerializer.deserialize(value as String)
                // One entry that fails to deserialize wipes the whole store, in memory and in
                // preferences, and ends loading. Cookies already read are discarded too.
                if (cookie == null) {
                    AdLogger.info("Resetting cookie store")
                    removeAll()
                    return
                }
                var cookieSet: MutableSet<HttpCookie>? = cookies[uri]
                if (cookieSet == null) {
                    cookieSet = HashSet()
                    cookies[uri] = cookieSet
                }
                cookieSet.add(cookie)
            } catch (e: URISyntaxException) {
                Log.w(tag, e)
            }
        }
    }

    private fun saveCookie(uri: URI, cookie: HttpCookie) {
        val editor = prefs.edit()
        val serialized = HttpCookieSerializer.serialize(cookie)
        // If serialization yields null, the cookie is kept in memory only and is not persisted.
        if (serialized != null) {
            editor.putString(
                    "$uri|${cookie.name}",
                    serialized
            )
            editor.apply()
        }
    }

    private fun collectCookies(uri: URI): List<HttpCookie> {
        val result: MutableList<HttpCookie> = ArrayList()
        for (cookieUri in cookies.keys) {
            // check domain matches
            if (domainMatches(cookieUri.host, uri.host)) {
                // check path matches
                if (pathMatches(cookieUri.path, uri.path)) {
                    result.addAll(cookies[cookieUri]!!)
                }
            }
        }
        // Expired cookies are dropped from the returned list and from the store.
        if (result.isNotEmpty()) {
            val expiredTokens: MutableList<HttpCookie> = ArrayList()
            val iter = result.iterator()
            while (iter.hasNext()) {
                val cookie = iter.next()
                if (cookie.hasExpired()) {
                    expiredTokens.add(cookie)
                    iter.remove()
                }
            }
            if (expiredTokens.isNotEmpty()) {
                // Each expired cookie is removed under the store URI it is kept under.
                for ((cookieUri, cookieSet) in cookies) {
                    // Identity comparison picks out the exact objects found expired, so an equal
                    // but distinct cookie elsewhere stays. Each key's removals are mirrored into
                    // preferences in one edit.
                    val expiredHere = cookieSet.filter { cookie -> expiredTokens.any { it === cookie } }
                    if (cookieSet.removeAll(expiredHere)) removeCookies(cookieUri, expiredHere)
                }
            }
        }
        return result
    }

    private fun domainMatches(cookieHost: String, requestHost: String): Boolean {
        // Cookie host "b.c" matches "b.c" and "a.b.c", while the leading-dot check rejects "ab.c".
        return requestHost == cookieHost || requestHost.endsWith(".$cookieHost")
    }

    private fun pathMatches(cookiePath: String, requestPath: String): Boolean {
        if (requestPath == cookiePath) {
            return true
        }
        if (requestPath.startsWith(cookiePath) && cookiePath.endsWith('/')) {
            return true
        }
        // For cookie path "/api", "/api/v1" matches because the remainder starts with '/', but
        // "/apix" does not. The remainder is non-empty because equal paths returned earlier.
        if (requestPath.startsWith(cookiePath)) {
            val frag = requestPath.substring(cookiePath.length)
            return frag[0] == '/'
        }
        return false
    }

    private fun removeCookies(uri: URI, cookiesToRemove: List<HttpCookie>) {
        val editor = prefs.edit()
        for (cookie in cookiesToRemove) {
            editor.remove("$uri|${cookie.name}")
        }
        editor.apply()
    }

    private fun removeCookie(uri: URI, cookieToRemove: HttpCookie) {
        val editor = prefs.edit()
        editor.remove("$uri|${cookieToRemove.name}")
        editor.apply()
    }

    private fun clearAll() {
        prefs.edit().clear().apply()
    }

    companion object {
        private val tag = PersistentCookieStore::class.java.simpleName

        /**
         * Files a cookie under its Domain attribute minus any leading dot, with the request's
         * scheme (http if absent) and the cookie's path ("/" if absent). For example, domain
         * ".b.c" on an https request gives scheme https, host b.c and path /. With no Domain
         * attribute, the request URI itself is the key.
         */
        private fun buildStoreUri(uri: URI, cookie: HttpCookie): URI {
            val domain = cookie.domain
            if (domain == null) {
                return uri
            } else {
                val dom = if (domain[0] == '.') {
                    domain.substring(1)
                } else {
                    domain
                }
                try {
                    val scheme = uri.scheme ?: "http"
                    val path = cookie.path ?: "/"
                    return URI(scheme, dom, path, null)
                } catch (e: URISyntaxException) {
                    Log.w(tag, e)
                    return uri
                }
            }
        }
    }

}
