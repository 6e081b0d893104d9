/*
 * Tests static helpers: the decrypt and md5 utility, the interceptor that sets the User-Agent and
 * a language cookie, ApiHelper's price, date and digit parsing, and the settings save and load
 * round trip. The interceptor test runs a loopback MockWebServer and uses a custom DNS that sends
 * every hostname to it, so behaviour that depends on the host can be checked with no network. Each
 * send enqueues one response and takes exactly one recorded request, which keeps the server's
 * queue in step with the calls. The settings test relies on TestSupport.start for the app's
 * initial state and reads the boolean flags by reflection, using their field names.
 */
package com.norvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvolix.api.ApiHelper;
import com.norvolix.model.AppSettings;
import com.norvolix.model.Theme;
import com.norvolix.util.CryptoUtils2;
import com.norvolix.util.http.UserAgentInterceptor;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16's CryptoUtils2 and UserAgentInterceptor, and the ApiHelper rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Names of public boolean fields on AppSettings, read and set by reflection, so each must
     * match a field name exactly or getField throws NoSuchFieldException.
     */
    private static final String[] FLAGS = {"showDailyEarnings", "notifyEachAgency", "showNewEarnings", "showMonthlyEarnings", "enableAnalytics", "wifiNotifications"};
    /**
     * Only the interceptor test starts the server, while tearDown shuts it down after every test.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void cryptoDecryptsAesCbcWithKeyAsIvAndMd5KeepsLeadingZeros() throws Exception {
        // Sixteen bytes give an AES-128 key, and the same bytes are the IV, so decrypt round-trips
        // only if it also takes its IV from the key.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        String secret = Base64.getEncoder().encodeToString(cipher.doFinal("agency token: 42".getBytes(StandardCharsets.UTF_8)));
        assertEquals("agency token: 42", CryptoUtils2.decrypt("0123456789abcdef", secret));
        assertNull(CryptoUtils2.decrypt("short", secret)); // no AES key

        // Hex MD5 digests; the second begins with a zero, so a conversion that dropped leading
        // zeros would give 31 characters and fail here.
        assertEquals("5d41402abc4b2a76b9719d911017c592", CryptoUtils2.md5("hello"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", CryptoUtils2.md5("a"));
    }

    @Test
    public void userAgentInterceptorSetsAgentAndLanguageCookie() throws Exception {
        // Port 0 lets the OS pick a free port, which send reads back through getPort.
        server.start(InetAddress.getLoopbackAddress(), 0);
        OkHttpClient loopback = new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getLoopbackAddress())).build(); // every host is the server
        UserAgentInterceptor interceptor = new UserAgentInterceptor("Agent/1");
        OkHttpClient client = loopback.newBuilder().addNetworkInterceptor(interceptor).build(); // as the app adds it

        assertEquals("Agent/1", send(client, "localhost", null, null).getHeader("User-Agent")); // okhttp's own
        // As an application interceptor it runs before OkHttp adds its default agent, so the
        // request carries none and the interceptor's value is used.
        assertEquals("Agent/1", send(loopback.newBuilder().addInterceptor(interceptor).build(), "localhost", null, null)
                .getHeader("User-Agent")); // none
        // Built with a null agent, the interceptor falls back to a browser-style string beginning
        // with Mozilla/5.0.
        assertTrue(send(loopback.newBuilder().addInterceptor(new UserAgentInterceptor(null)).build(), "localhost", null, null)
                .getHeader("User-Agent").startsWith("Mozilla/5.0"));

        // An agent the caller set is kept, and for this host the language cookie is appended to
        // the existing cookie after "; ".
        RecordedRequest custom = send(client, "www.123rf.com", "Custom/2", "sid=1");
        assertEquals("Custom/2", custom.getHeader("User-Agent"));
        assertEquals("sid=1; global_lang=en", custom.getHeader("Cookie"));
        // On another host the language cookie is added only when the request already has a
        // myregion cookie; with just sid=1 the header passes through unchanged.
        assertEquals("myregion=us; global_lang=en", send(client, "shop.example", null, "myregion=us").getHeader("Cookie"));
        assertEquals("sid=1", send(client, "shop.example", null, "sid=1").getHeader("Cookie"));
    }

    /**
     * Sends one GET to the given hostname, which the client's DNS resolves to the server, sets
     * User-Agent and Cookie only when they are non-null, and returns what the server received.
     */
    private RecordedRequest send(OkHttpClient client, String host, String userAgent, String cookie) throws Exception {
        server.enqueue(new MockResponse());
        Request.Builder request = new Request.Builder().url("http://" + host + ":" + server.getPort() + "/");
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        // Closing the response releases its connection so the next send can reuse the pool.
        client.newCall(request.build()).execute().close();
        return server.takeRequest();
    }

    @Test
    public void pricesDatesAndDigits() {
        // Both grouping styles come out with a dot decimal: a comma followed by three final digits
        // is grouping ("1,234" → "1234"), while "12,5" becomes "12.5".
        assertEquals("1234.50", ApiHelper.normalizePrice("$1,234.50"));
        assertEquals("1234.50", ApiHelper.normalizePrice("1.234,50 €"));
        assertEquals("12.5", ApiHelper.normalizePrice("12,5"));
        assertEquals("1234", ApiHelper.normalizePrice("1,234"));
        assertNull(ApiHelper.normalizePrice(null));

        // The casts choose the Float or String overload, since a bare null would be ambiguous.
        assertNull(ApiHelper.convertPrice((Float) null, "EUR"));
        assertEquals(ApiHelper.toEuro(10f), ApiHelper.convertPrice(10f, "EUR"), 0f);
        assertEquals(ApiHelper.toPound(10f), ApiHelper.convertPrice(10f, "GBP"), 0f);
        assertEquals(10f, ApiHelper.convertPrice(10f, "USD"), 0f);
        // Fixed rates: 10 USD gives 10.8 EUR and 12.7 GBP, and a USD price is returned unchanged.
        assertEquals(10.8f, ApiHelper.toEuro(10f), 0.001f);
        assertEquals(12.7f, ApiHelper.toPound(10f), 0.001f);
        // Unlike the Float overload, a null string converts to 0 rather than null.
        assertEquals(0f, ApiHelper.convertPrice((String) null, "EUR"), 0f);
        assertEquals(ApiHelper.toPound(2.5f), ApiHelper.convertPrice("2.5", "GBP"), 0f);

        // toCompactDate parses with the given pattern and emits yyyyMMdd; text that fails to
        // parse, such as "yesterday", comes back unchanged.
        assertEquals("20240305", ApiHelper.toCompactDate("Mar 5, 2024", "MMM d, yyyy"));
        assertEquals("05 Mar 2024", ApiHelper.convertDate("20240305", "yyyyMMdd", "dd MMM yyyy"));
        assertEquals("yesterday", ApiHelper.toCompactDate("yesterday", "yyyy-MM-dd"));
        assertNull(ApiHelper.convertDate(null, "yyyyMMdd", "dd MMM yyyy"));

        assertEquals("1234", ApiHelper.keepDigits("ID: 12-34"));
        assertEquals("12.50", ApiHelper.keepDigitsAndDots("$12.50 USD"));
        assertNull(ApiHelper.keepDigits(null));
        assertNull(ApiHelper.keepDigitsAndDots(null));
        // isNumeric accepts a leading minus and a dot with digits after it, but rejects a comma
        // decimal, a trailing dot and null.
        assertTrue(ApiHelper.isNumeric("-12.5") && ApiHelper.isNumeric("7"));
        assertFalse(ApiHelper.isNumeric("12,5") || ApiHelper.isNumeric("1.") || ApiHelper.isNumeric(null));
    }

    @Test
    public void settingsRoundTripEachFlagAndTheTheme() throws Exception {
        // After TestSupport.start, the stored settings must match a fresh AppSettings flag for
        // flag and use the Dark theme.
        TestSupport.start();
        AppSettings defaults = new AppSettings();
        for (String flag : FLAGS) {
            assertEquals(flag, flag(defaults, flag), flag(Norvolix.settings, flag));
        }
        assertEquals("Dark", Norvolix.settings.currentTheme.name);

        for (String flag : FLAGS) { // one flag on at a time, so no two keys can be swapped
            AppSettings settings = new AppSettings();
            settings.currentTheme = new Theme();
            AppSettings.class.getField(flag).setBoolean(settings, true);
            ApiHelper.saveSettings(settings);
            AppSettings loaded = ApiHelper.loadSettings();
            for (String other : FLAGS) {
                // Expected true only for the flag just set, which catches a flag saved under
                // another flag's key as well as one not saved at all.
                assertEquals(flag + " saved, " + other + " read", other.equals(flag), flag(loaded, other));
            }
        }
        AppSettings light = ApiHelper.loadSettings();
        // The light theme changes both the name and the background colour resource, and both must
        // survive a save and reload.
        light.currentTheme.applyLightTheme();
        ApiHelper.saveSettings(light);
        assertEquals("Light", ApiHelper.loadSettings().currentTheme.name);
        assertEquals(com.obnomex.norvolix.R.color.light_background, ApiHelper.loadSettings().currentTheme.backgroundColor);
    }

    /**
     * Reads a public boolean field by name; it throws if the field is missing, not public or not
     * boolean.
     */
    private static boolean flag(AppSettings settings, String name) throws Exception {
        return AppSettings.class.getField(name).getBoolean(settings);
    }
}
