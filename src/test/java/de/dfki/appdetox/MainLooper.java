package de.dfki.appdetox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the tests' main looper until what other threads (loaders, timers) deliver has arrived. */
public final class MainLooper {
    private MainLooper() {
    }

    /**
     * Idles the main looper and moves its clock on, in steps of 200 ms with a short real pause
     * between them, until done holds; fails the test after 20 s on the wall clock.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
