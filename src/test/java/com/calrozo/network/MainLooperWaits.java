package com.calrozo.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until background work has posted what a test waits for (a minute at most, for slow machines). */
public class MainLooperWaits {

    public static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
