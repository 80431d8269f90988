/*
 * OkHttp CookieJar backed by SharedPreferences. Each key is a cookie domain, and its value is the
 * set of that domain's cookies as strings. The constructor rebuilds the in-memory store from those
 * preferences. saveFromResponse updates memory and rewrites the affected domain sets, and
 * loadForRequest reads only from memory. Both run under the instance lock.
 */
package com.lorrorix.ehealth.retrofit.cookie

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the cookies the server sets, the session among them, in SharedPreferences under each
 * cookie's domain, so a login survives a restart. Expired cookies are dropped.
 */
class CookiesManager(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)

    /** domain → (name, domain, path) → cookie */
    private val store = HashMap<String, LinkedHashMap<String, Cookie>>()

    init {
        for ((domain, value) in prefs.all) {
            // The URL is built only so Cookie.parse has a host to check against. A domain that
            // does not form a valid URL is skipped.
            val url = HttpUrl.parse("https://$domain/") ?: continue
            val cookies = LinkedHashMap<String, Cookie>()
            (value as? Set<*>)?.forEach { text ->
                Cookie.parse(url, text.toString())?.let { cookies[key(it)] = it }
            }
            store[domain] = cookies
        }
    }

    /**
     * Name, domain and path together identify a cookie, so a newer cookie with the same three
     * replaces the older one.
     */
    private fun key(cookie: Cookie) = cookie.name() + ";" + cookie.domain() + ";" + cookie.path()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        for (cookie in cookies) {
            val domainCookies = store.getOrPut(cookie.domain()) { LinkedHashMap() }
            // A server deletes a cookie by sending it already expired, so it is removed instead of
            // stored.
            if (cookie.expiresAt() <= now) {
                domainCookies.remove(key(cookie))
            } else {
                domainCookies[key(cookie)] = cookie
            }
            // The domain's whole set is rewritten each time, so removals are stored too.
            editor.putStringSet(cookie.domain(), domainCookies.values.map { it.toString() }.toSet())
        }
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are filtered out here but stay in the store until the server replaces or
        // deletes them.
        return store.values.flatMap { it.values }.filter { it.expiresAt() > now && it.matches(url) }
    }
}
