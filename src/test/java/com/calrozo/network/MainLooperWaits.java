package com.calrozo.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits until background work has done or posted what a test waits for (a minute at most, for slow machines). */
public class MainLooperWaits {

    /** Runs the main looper between checks. */
    public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        waitUntil(what, () -> {
            // Idles before every check so callbacks posted to the main thread run here.
            shadowOf(Looper.getMainLooper()).idle();
            return done.getAsBoolean();
        });
    }

    /** Does not run the main looper, so what background work posts stays queued. */
    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 60000 ms from now, checked every 10 ms; on timeout the assertion names
        // what was awaited.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
