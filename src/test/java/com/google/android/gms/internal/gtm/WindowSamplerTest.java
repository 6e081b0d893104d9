/*
 * Tests l1 against a j1 built on real SharedPreferences and a lambda returning the now field, so
 * each test moves time by changing now between calls instead of waiting. Preferences are cleared
 * before every test so stored counts and window starts cannot leak from one test into the next.
 * Values go in through a and results come out through c, and some tests also check the KEY:start
 * and KEY:count entries directly.
 */
package com.google.android.gms.internal.gtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of l1, which keeps one sampled value per time window in its owner's preferences. */
@RunWith(RobolectricTestRunner.class)
public class WindowSamplerTest {

    private static final String KEY = "sample";
    private static final long WINDOW = 1000L;

    private SharedPreferences prefs;
    private long now = 1_000_000L;
    private j1 owner;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("window-sampler-test", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the clear is finished before the sampler reads.
        prefs.edit().clear().commit();
        owner = new j1(prefs, () -> now);
    }

    @Test
    public void constructorRejectsEmptyKeyAndNonPositiveWindow() {
        assertThrows(IllegalArgumentException.class, () -> new l1(owner, "", WINDOW));
        assertThrows(IllegalArgumentException.class, () -> new l1(owner, KEY, 0L));
        assertThrows(IllegalArgumentException.class, () -> new l1(owner, KEY, -1L));
    }

    @Test
    public void firstValueOpensWindowAndNothingIsReportedInsideIt() {
        l1 sampler = new l1(owner, KEY, WINDOW);
        assertNull(sampler.c());

        sampler.a("first");
        // The window start is the time of the first value, 1_000_000 here.
        assertEquals(now, prefs.getLong(KEY + ":start", 0L));

        // 999 after the start is still inside a 1000 window, so c returns null and the count stays
        // 1.
        now += WINDOW - 1;
        assertNull(sampler.c());
        assertEquals(1L, prefs.getLong(KEY + ":count", 0L));
    }

    @Test
    public void afterWindowReportsSampleWithCountThenResets() {
        l1 sampler = new l1(owner, KEY, WINDOW);
        sampler.a("a");
        sampler.a("b");
        sampler.a("c");

        // At exactly start plus WINDOW the window has ended; three values give count 3, and the
        // reported value may be any one of them.
        now += WINDOW;
        Pair<String, Long> sample = sampler.c();
        assertTrue(Arrays.asList("a", "b", "c").contains(sample.first));
        assertEquals(Long.valueOf(3L), sample.second);
        // A second c right after the report returns null, showing that the stored state was reset.
        assertNull(sampler.c());

        // Exactly twice the window is still in time.
        sampler.a("d");
        // d opens a window at 1_001_000; reading at 1_003_000 is exactly 2 * WINDOW later, and d
        // is still reported with count 1.
        now += 2 * WINDOW;
        sample = sampler.c();
        assertEquals("d", sample.first);
        assertEquals(Long.valueOf(1L), sample.second);
        assertNull(sampler.c());
    }

    @Test
    public void pastTwiceTheWindowDiscardsSample() {
        l1 sampler = new l1(owner, KEY, WINDOW);
        sampler.a("stale");

        // 2001 after the start is past twice the window, so c returns null instead of the stale
        // value.
        now += 2 * WINDOW + 1;
        assertNull(sampler.c());

        // The discarded sample does not come back at the end of the new window.
        now += WINDOW;
        assertNull(sampler.c());
    }

    @Test
    public void nullValueIsStoredAsEmptyString() {
        l1 sampler = new l1(owner, KEY, WINDOW);
        sampler.a(null);

        now += WINDOW;
        Pair<String, Long> sample = sampler.c();
        assertEquals("", sample.first);
        assertEquals(Long.valueOf(1L), sample.second);
    }
}
