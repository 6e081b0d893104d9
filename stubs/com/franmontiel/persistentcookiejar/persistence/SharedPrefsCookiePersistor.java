// Stand-in for the persistent cookie jar's SharedPreferences store: one entry per cookie in the
// "CookiePersistence" file, keyed "domain;path;name", valued with the cookie's Set-Cookie form
// (Cookie.toString()), which is read back with Cookie.parse against https://domain/path.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private static final String PREFS_NAME = "CookiePersistence";

    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = decode(entry.getKey(), entry.getValue());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            // The library stores each cookie encoded by its own serializer, under a key built from
            // scheme, domain, path and name. This stub's key and its Set-Cookie text value differ
            // from both.
            editor.putString(key(cookie), cookie.toString());
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.apply();
    }

    // None of domain, path and name can contain ';', so the key splits back into its parts.
    private static String key(Cookie cookie) {
        return cookie.domain() + ";" + cookie.path() + ";" + cookie.name();
    }

    private static Cookie decode(String key, Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String[] parts = key.split(";", 3);
        if (parts.length != 3) {
            return null;
        }
        try {
            HttpUrl url = new HttpUrl.Builder()
                    .scheme("https")
                    .host(parts[0])
                    .encodedPath(parts[1])
                    .build();
            return Cookie.parse(url, (String) value);
        } catch (IllegalArgumentException e) {
            // An entry that no longer parses is skipped rather than breaking the app's start.
            return null;
        }
    }
}
