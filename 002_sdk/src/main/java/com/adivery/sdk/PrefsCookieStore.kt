/*
 * Implements java.net.CookieStore with an in-memory map from normalized URI to cookie sets,
 * mirrored into the "AdiveryCookieStore" SharedPreferences file. Entries are loaded once at
 * construction. add, remove and removeAll update the map and the preferences together. Lookups go
 * through getCookiesFor, which matches by host suffix and path prefix and purges expired cookies.
 * Public methods are synchronized on the instance.
 */
package com.adivery.sdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.net.URISyntaxException

/**
 * Persist and reload cookies with [SharedPreferences].
 *
 * This class tries to honor the following requirements:
 *
 * - Cookie expiration, see [HttpCookie.hasExpired].
 * - Host/Domain cookies, see [HttpCookie.getDomain].
 * - Path matching, see [HttpCookie.getPath].
 *
 * Expired cookies are left out of the lists returned by [get] and [getCookies] and are removed
 * from the stored preferences at that time.
 */
class PrefsCookieStore(context: Context) : CookieStore {
    companion object {
        private val TAG = PrefsCookieStore::class.java.simpleName

        private fun toCookieUri(uri: URI, cookie: HttpCookie): URI {
            // without a cookie domain the request URI is kept as is
            if (cookie.domain == null) return uri

            val cookieUri = try {
                val domain = if (cookie.domain[0] == '.') cookie.domain.substring(1) else cookie.domain
                val scheme = uri.scheme ?: "http"
                val path = cookie.path ?: "/"
                URI(scheme, domain, path, null)
            } catch (e: URISyntaxException) {
                Log.w(TAG, e)
                return uri
            }

            return cookieUri
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("AdiveryCookieStore", Context.MODE_PRIVATE)
    private val cookiesByUri = HashMap<URI, MutableSet<HttpCookie>>()

    init {
        loadCookies()
    }

    @Synchronized
    override fun add(cookieUri: URI, cookie: HttpCookie) {
        val uri = toCookieUri(cookieUri, cookie)
        val cookies = cookiesByUri.getOrPut(uri) { HashSet<HttpCookie>() }

        // HttpCookie equality compares name, domain and path, and HashSet.add keeps an existing
        // equal element, so removing first lets the new value and expiry replace the old one.
        cookies.remove(cookie)
        cookies.add(cookie)

        // The preference key is "<uri>|<name>", so a cookie with the same name under the same URI
        // overwrites the stored entry.
        saveCookie(uri, cookie)
    }

    @Synchronized
    override fun get(uri: URI): MutableList<HttpCookie> = getCookiesFor(uri)

    @Synchronized
    override fun getCookies(): MutableList<HttpCookie> {
        val cookies = ArrayList<HttpCookie>()
        for (uri in cookiesByUri.keys) {
            // One cookie can match several stored URIs, so the membership check prevents
            // duplicates; each getCookiesFor call also purges expired cookies.
            getCookiesFor(uri).filterTo(cookies) { it !in cookies }
        }
        return cookies
    }

    @Synchronized
    override fun getURIs(): MutableList<URI> = ArrayList(cookiesByUri.keys)

    @Synchronized
    override fun remove(uri: URI, cookie: HttpCookie): Boolean {
        // The URI is looked up as given, not normalized through toCookieUri, so it must match a
        // stored key such as one from getURIs.
        val cookies = cookiesByUri[uri]
        val removed = cookies != null && cookies.remove(cookie)
        if (removed) {
            removeCookie(uri, cookie)
        }
        return removed
    }

    @Synchronized
    override fun removeAll(): Boolean {
        cookiesByUri.clear()
        clearPrefs()
        return true
    }

    private fun loadCookies() {
        // A key whose URI does not parse is skipped with a warning, but any value that fails to
        // deserialize wipes the whole store, both memory and preferences, and stops loading; every
        // value is assumed to be a String.
        cookiesByUri.clear()

        for ((key, value) in prefs.all) {
            // keys are stored as "<uri>|<cookie name>"
            val parts = key.split(Regex("\\|"), 2).toTypedArray()

            val uri = try {
                URI(parts[0])
            } catch (e: URISyntaxException) {
                Log.w(TAG, e)
                continue
            }
            val cookie = CookieSerializer.deserializeCookie(value as String)
            if (cookie == null) {
                AdiveryLogger.logInfo("Resetting cookie store")
                removeAll()
                return
            }

            cookiesByUri.getOrPut(uri) { HashSet<HttpCookie>() }.add(cookie)
        }
    }

    private fun saveCookie(uri: URI, cookie: HttpCookie) {
        // If serialization yields null, the return happens before putString, so the cookie stays
        // in memory but is not persisted.
        prefs.edit()
                .putString("$uri|${cookie.name}", CookieSerializer.serializeCookie(cookie) ?: return)
                .apply()
    }

    private fun getCookiesFor(uri: URI): MutableList<HttpCookie> {
        val cookies = ArrayList<HttpCookie>()

        for (storedUri in cookiesByUri.keys) {
            // Host matching needs a dot boundary: stored "example.com" matches "a.example.com" but
            // not "badexample.com".
            if (domainMatches(storedUri.host, uri.host) && pathMatches(storedUri.path, uri.path)) {
                cookies.addAll(cookiesByUri[storedUri]!!)
            }
        }

        if (!cookies.isEmpty()) {
            // drop expired cookies from the result and from the stored preferences
            val expiredCookies = ArrayList<HttpCookie>()
            val iterator = cookies.iterator()
            while (iterator.hasNext()) {
                val cookie = iterator.next()
                if (cookie.hasExpired()) {
                    expiredCookies.add(cookie)
                    iterator.remove()
                }
            }
            if (!expiredCookies.isEmpty()) {
                // Each expired cookie is removed from every stored set that held it, and only the
                // keys actually removed from a set are deleted from the preferences.
                for ((storedUri, stored) in cookiesByUri) removeCookies(storedUri, expiredCookies.filter { stored.remove(it) })
            }
        }

        return cookies
    }

    private fun domainMatches(cookieHost: String, requestHost: String): Boolean {
        return requestHost == cookieHost || requestHost.endsWith(".$cookieHost")
    }

    /**
     * With cookie path "/docs", "/docs/a" matches through the final check because the remainder
     * "/a" starts with '/', while "/docsx" fails; with cookie path "/docs/", "/docs/a" matches
     * through the first check.
     */
    private fun pathMatches(cookiePath: String, requestPath: String): Boolean {
        if (requestPath == cookiePath ||
                (requestPath.startsWith(cookiePath) && cookiePath.endsWith('/'))) {
            return true
        }
        return requestPath.startsWith(cookiePath) && requestPath.substring(cookiePath.length)[0] == '/'
    }

    private fun removeCookies(uri: URI, cookiesToRemove: List<HttpCookie>) {
        // All removals share one editor and are applied together.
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

    private fun clearPrefs() {
        // Removes every key in this preferences file, not only keys written in the "<uri>|<name>"
        // form.
        prefs.edit().clear().apply()
    }
}
