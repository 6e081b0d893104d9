/*
 * A single smoke test builds MainActivity through create, start, resume and visible. It runs
 * pending main-looper work, checks that the action bar got its custom view, and prints where the
 * screenshot was saved. NATIVE graphics mode gives Screenshots.capture real pixels to draw.
 */
package com.obnomex.norvolix;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would (the manifest's application, then MainActivity created, started
 * and resumed) and saves a picture of its window. Outside surefire's default includes; run it with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Lets work posted during start-up finish before the check and the capture.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportActionBar().getCustomView());
        System.out.println("screenshot: " + Screenshots.capture(activity, "start.png").getAbsolutePath());
    }
}
