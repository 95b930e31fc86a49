/*
 * Polls a condition for up to 15 seconds of real time, draining the main looper before each 20 ms
 * sleep so callbacks posted by background threads run, and drains once more after success. A
 * timeout fails the test with an AssertionError.
 */
package com.obtario.tvgo_cht_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Drives the main looper while the app's background requests reach the backend replacement. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
