package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the SDK as on a device under Robolectric: the paused clock moves on with the wall clock, so
 * that the delayed messages of background loopers run; the main looper runs while a caller waits.
 */
public final class RealTime implements Closeable {
    /** The data of the platform stand-in, which tests start on a free loopback port. */
    public static final File PLATFORM_DATA = new File("stubs/platform/platform.xml");

    private final Thread clock = new Thread(RealTime::tick, "real-time clock");

    public RealTime() {
        clock.setDaemon(true);
        clock.start();
    }

    private static void tick() {
        try {
            for (;;) {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            }
        } catch (InterruptedException e) {
            // closed
        }
    }

    /** Runs the main looper until the condition holds; false if it did not within the time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + timeoutMillis * 1000000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    @Override
    public void close() {
        clock.interrupt();
    }
}
