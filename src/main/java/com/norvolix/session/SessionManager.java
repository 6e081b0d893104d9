/*
 * Wraps the OkHttpClient that all agencies share so it can be shut down in one place: close stops
 * the dispatcher's executor and drops pooled connections, after which the client cannot run new
 * asynchronous calls.
 */
package com.norvolix.session;

import okhttp3.OkHttpClient;

/**
 * The app's HTTP session: the client that every agency shares, with its cookies.
 */
public class SessionManager {
    private final OkHttpClient client;

    public SessionManager(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Releases the shared client's pooled connections and dispatcher threads.
     */
    public void close() {
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}
