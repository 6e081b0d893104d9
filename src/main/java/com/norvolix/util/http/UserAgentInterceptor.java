/*
 * OkHttp interceptor that rewrites headers on each outgoing request. It puts in a fixed browser
 * User-Agent when none was set or when the current one contains "okhttp". For a matching host, or
 * a cookie containing "myregion", it appends "; global_lang=en" to the existing Cookie header. A
 * request that has no Cookie header never gains one.
 */
package com.norvolix.util.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {
    private final String defaultUserAgent;

    public UserAgentInterceptor (String userAgent) {
        // A null argument selects the built-in browser string.
        if (userAgent == null) {
            userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.109 Safari/537.36";
        }
        this.defaultUserAgent = userAgent;
    }

    @Override public Response intercept (Chain chain) throws IOException {
        Request originalRequest = chain.request ();
        String requestCookie = originalRequest.headers ().get ("Cookie");
        String requestUserAgent = originalRequest.headers ().get ("User-Agent");

        if (requestUserAgent == null) {
            requestUserAgent = defaultUserAgent;
        }
        else if (requestUserAgent.indexOf ("okhttp") >= 0) {
            requestUserAgent = defaultUserAgent;
        }

        String finalCookie = requestCookie;

        Request.Builder builder = originalRequest.newBuilder ();
        builder.header ("User-Agent", requestUserAgent);
        if (requestCookie != null) {
            // The literal is lowercased before the substring test on the host. For example, cookie
            // "a=1" on a matching host becomes "a=1; global_lang=en".
            if (originalRequest.url () != null && originalRequest.url ().host () != null && originalRequest.url ().host ().contains ("123RF".toLowerCase ())) {
                finalCookie += "; global_lang=en";
            }
            else {
                if (finalCookie != null && finalCookie.contains ("myregion")) {
                    finalCookie += "; global_lang=en";
                }
            }
            // header() replaces any existing Cookie value instead of adding a second header.
            builder.header ("Cookie", finalCookie);
        }
        Request newRequest = builder.build ();

        return chain.proceed (newRequest);
    }
}
