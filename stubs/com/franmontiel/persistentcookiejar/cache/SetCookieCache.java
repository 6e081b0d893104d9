// Stand-in for the persistent cookie jar's in-memory cache: holds at most one cookie per
// name, domain and path; a newly added cookie replaces the one with the same identity.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    /**
     * Unlike the library's cookie identity, this key ignores the secure and hostOnly flags.
     */
    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            // Names, domains and paths cannot contain ';', so this key is unique per identity.
            cookies.put(cookie.name() + ";" + cookie.domain() + ";" + cookie.path(), cookie);
        }
    }

    // The iterator supports remove(), which drops the cookie from the cache.
    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
