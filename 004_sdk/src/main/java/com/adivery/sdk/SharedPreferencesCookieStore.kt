/*
 * Implements java.net.CookieStore with an in-memory map from URI to cookie sets, mirrored to a
 * private SharedPreferences file so cookies survive restarts. Construction loads every saved
 * entry, and each add or remove then writes through to prefs under one key per cookie, formed as
 * the URI, '|' and the cookie name. Lookups match stored URIs to the request by host suffix and
 * path prefix, and they purge expired cookies from both the map and prefs as a side effect. Public
 * methods are synchronized on the instance; the private helpers run only from them or from the
 * constructor.
 */
package com.adivery.sdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.net.URISyntaxException

internal class SharedPreferencesCookieStore(context: Context) : CookieStore {
    private val prefs: SharedPreferences
    private val cookieMap = HashMap<URI, MutableSet<HttpCookie>>()

    @Synchronized
    override fun add(cookieUri: URI, cookie: HttpCookie) {
        val uri = resolveUri(cookieUri, cookie)
        var cookies = cookieMap[uri]
        if (cookies == null) {
            cookies = HashSet()
            cookieMap[uri] = cookies
        }
        // Remove-then-add replaces an equal cookie with the new instance; HttpCookie equality uses
        // name, domain and path, so a plain add would keep the old value.
        cookies.remove(cookie)
        cookies.add(cookie)
        saveCookie(uri, cookie)
    }

    @Synchronized
    override fun get(uri: URI): List<HttpCookie> {
        return getCookiesForUri(uri)
    }

    @Synchronized
    override fun getCookies(): List<HttpCookie> {
        val cookies: MutableList<HttpCookie> = ArrayList()
        // Goes through getCookiesForUri for each stored key, so cookies under a parent host or
        // path come back again for every matching child key, and expired ones are purged along the
        // way.
        for (uri in cookieMap.keys) {
            cookies.addAll(getCookiesForUri(uri))
        }
        return cookies
    }

    @Synchronized
    override fun getURIs(): List<URI> {
        return ArrayList(cookieMap.keys)
    }

    @Synchronized
    override fun remove(uri: URI, cookie: HttpCookie): Boolean {
        val cookies = cookieMap[uri]
        // False when the URI has no set or the cookie isn't in it; prefs change only on a real
        // removal. Here the URI must equal a stored key exactly, unlike in get.
        val remove = cookies != null && cookies.remove(cookie)
        if (remove) {
            removeCookie(uri, cookie)
        }
        return remove
    }

    @Synchronized
    override fun removeAll(): Boolean {
        cookieMap.clear()
        clearPrefs()
        return true
    }

    private fun loadCookies() {
        cookieMap.clear()
        for ((key, encodedCookie) in prefs.all) {
            // Splits at the first '|' only, so index 0 is the URI text; the name part is not
            // needed because the cookie is rebuilt from the stored value.
            val uriAndKey = key.split("\\|".toRegex(), limit = 2).toTypedArray()
            try {
                val uri = URI(uriAndKey[0])
                val cookie = CookieSerializer.deserializeCookie(encodedCookie as String)
                // A value that fails to decode wipes the whole store, in memory and in prefs, and
                // stops loading.
                if (cookie != null) {
                    var cookies = cookieMap[uri]
                    if (cookies == null) {
                        cookies = HashSet()
                        cookieMap[uri] = cookies
                    }
                    cookies.add(cookie)
                } else {
                    AdiveryLogger.logInfo("Resetting cookie store")
                    removeAll()
                    return
                }
            } catch (e: URISyntaxException) {
                // A malformed URI skips only that entry.
                Log.w(tag, e)
            }
        }
    }

    private fun saveCookie(uri: URI, cookie: HttpCookie) {
        val editor = prefs.edit()
        val encodedCookie = CookieSerializer.serializeCookie(cookie)
        // A null serialization writes nothing, so that cookie lives only in memory until restart.
        if (encodedCookie != null) {
            editor.putString(uri.toString() + '|' + cookie.name, encodedCookie)
            editor.apply()
        }
    }

    private fun getCookiesForUri(uri: URI): MutableList<HttpCookie> {
        val ret: MutableList<HttpCookie> = ArrayList()
        for (storedUri in cookieMap.keys) {
            // Example: a stored host example.com with path / matches a request to
            // api.example.com/v1, because the host ends with .example.com and / ends with '/'.
            if (domainMatches(storedUri.host, uri.host) &&
                pathMatches(storedUri.path, uri.path)
            ) {
                ret.addAll(cookieMap[storedUri]!!)
            }
        }
        if (!ret.isEmpty()) {
            val cookiesToRemove: MutableList<HttpCookie> = ArrayList()
            val iterator = ret.iterator()
            while (iterator.hasNext()) {
                val cookie = iterator.next()
                if (cookie.hasExpired()) {
                    cookiesToRemove.add(cookie)
                    iterator.remove()
                }
            }
            // Each expired cookie leaves the map and prefs under the URI it is stored under.
            for ((storedUri, cookies) in cookieMap) {
                // Identity comparison removes exactly the expired instances collected above, not
                // other cookies that merely compare equal.
                val expired = cookies.filter { c -> cookiesToRemove.any { it === c } }
                if (cookies.removeAll(expired)) removeCookies(storedUri, expired)
            }
        }
        return ret
    }

    private fun domainMatches(cookieHost: String, requestHost: String): Boolean {
        // Case-sensitive, with no leading-dot handling; example.com matches example.com and
        // a.example.com but not badexample.com.
        return requestHost == cookieHost || requestHost.endsWith(".$cookieHost")
    }

    private fun pathMatches(cookiePath: String, requestPath: String): Boolean {
        // Matches when the paths are equal, when a cookie path ending in '/' prefixes the request,
        // or when it prefixes the request at a segment boundary; /app matches /app/x but not
        // /apps.
        return (requestPath == cookiePath) ||
                ((requestPath.startsWith(cookiePath)) && cookiePath.endsWith('/')) ||
                ((requestPath.startsWith(cookiePath)) &&
                        (requestPath.substring(cookiePath.length)[0] == '/'))
    }

    private fun removeCookies(uri: URI, cookiesToRemove: List<HttpCookie>) {
        val editor = prefs.edit()
        for (toRemove in cookiesToRemove) {
            editor.remove(uri.toString() + '|' + toRemove.name)
        }
        editor.apply()
    }

    private fun removeCookie(uri: URI, cookieToRemove: HttpCookie) {
        val editor = prefs.edit()
        editor.remove(uri.toString() + '|' + cookieToRemove.name)
        editor.apply()
    }

    private fun clearPrefs() {
        prefs.edit().clear().apply()
    }

    companion object {
        private val tag = SharedPreferencesCookieStore::class.java.simpleName

        // Stores a cookie under its own domain and path when it names a domain
        // that the request host belongs to.
        private fun resolveUri(uri: URI, cookie: HttpCookie): URI {
            val domain = cookie.domain
            if (domain != null) {
                // A leading dot is dropped, so .example.com and example.com resolve to the same
                // key.
                val sanitizedDomain = if (domain[0] == '.') domain.substring(1) else domain
                val host = uri.host
                if (host == null || !(host.equals(sanitizedDomain, ignoreCase = true) ||
                            host.endsWith(".$sanitizedDomain", ignoreCase = true))
                ) {
                    // If the request host does not belong to the named domain, the cookie stays
                    // under the request URI.
                    return uri
                }
                try {
                    val scheme = if (uri.scheme == null) "http" else uri.scheme
                    val path = if (cookie.path == null) "/" else cookie.path
                    return URI(scheme, sanitizedDomain, path, null)
                } catch (e: URISyntaxException) {
                    Log.w(tag, e)
                }
            }
            return uri
        }
    }

    /**
     * Runs after cookieMap is created, because initializers execute in declaration order, so
     * loadCookies can fill it.
     */
    init {
        prefs = context.getSharedPreferences("AdiveryCookieStore", Context.MODE_PRIVATE)
        loadCookies()
    }
}
