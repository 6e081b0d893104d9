/*
 * Test helpers used in a set order: start resets the Norvolix statics and launches MainActivity,
 * subscribe drives a purchase through SettingsFragment, and serve or offline swap the HTTP client
 * that Norvolix and every agency use. show replaces the content fragment synchronously, and await
 * pumps the main looper so that work posted back from other threads gets run. serve must come
 * after start, since it reads Norvolix.httpClient and loops over Norvolix.sites.
 */
package com.norvolix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.Fragment;

import com.norvolix.agency.StockAgency;
import com.norvolix.billing.Purchase;
import com.norvolix.billing.PurchaseResult;
import com.norvolix.dashboard.SettingsFragment;
import com.obnomex.norvolix.MainActivity;
import com.obnomex.norvolix.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app afresh for each test, subscribes through the settings screen, and points the agencies at a MockWebServer. */
public final class TestSupport {
    private TestSupport() {}

    /** Robolectric keeps static fields between tests: forget the app state, then launch MainActivity. */
    public static MainActivity start() {
        try {
            // instance is private, so reflection clears it; MainActivity's Norvolix.getInstance
            // call then does not find the previous test's object.
            Field instance = Norvolix.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // These statics are reset by hand because clearing instance does not touch them; a new
        // static on Norvolix that tests depend on needs resetting here too.
        Norvolix.settings = null;
        Norvolix.userAgent = null;
        Norvolix.snapshotPending = true;
        Norvolix.lastNotifiedIncome = 0;
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs anything posted during those steps.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static <T extends Fragment> T show(MainActivity activity, T fragment) {
        // commitNow applies the replace before returning, so the fragment is attached when the
        // caller uses it; the VisibleFragment tag is the one MainActivity uses for content.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "VisibleFragment").commitNow();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /** A finished one-month purchase, reaching the settings screen as the store would hand it in. */
    public static void subscribe(MainActivity activity) {
        SettingsFragment settings = show(activity, new SettingsFragment());
        // PurchaseResult(false) marks the result as error-free.
        settings.onPurchaseFinished(new PurchaseResult(false), new Purchase("com.example.norvolix.subscription.1month2"));
        ShadowLooper.idleMainLooper();
    }

    /** Every agency request, whatever its host, goes to the server, keeping its path and query. */
    public static OkHttpClient serve(MockWebServer server) {
        HttpUrl target = server.url("/");
        // newBuilder keeps the existing client's settings, and the interceptor rewrites only
        // scheme, host and port on each request, so path and query reach the mock server as the
        // agency built them.
        OkHttpClient client = Norvolix.httpClient.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(target.host()).port(target.port()).build())
                .build())).build();
        Norvolix.httpClient = client;
        // Each agency holds its own client reference, so every one is repointed to the rewriting
        // client.
        for (StockAgency agency : Norvolix.sites.values()) {
            agency.client = client;
        }
        return client;
    }

    /** The client with every request failing, as it does with no network. */
    public static OkHttpClient offline(OkHttpClient client) {
        // The interceptor throws before any request is sent, so every call fails with IOException;
        // the caller still has to install the returned client where it is needed.
        return client.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
    }

    public static void wifi() {
        // Gives the shadow ConnectivityManager an active, connected Wi-Fi network for code that
        // asks it for the active network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void await(BooleanSupplier condition) {
        // Sleeping between looper runs lets background threads make progress; after ten seconds
        // the final check fails the test with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
