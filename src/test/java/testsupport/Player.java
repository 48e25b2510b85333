package testsupport;

import com.melraro.channel.DTC;
import com.melraro.va.VAHelper;

import java.io.Closeable;

/**
 * Steps a bundle on a thread of its own, as the SDK's players do: again at once after 0, after 10
 * ms on E_WOULDBLOCK, and to the end on any other result, which it keeps; then stops the bundle.
 */
public final class Player implements Closeable {
    private final Thread thread;
    private volatile int result;

    public Player(VAHelper.VABundle bundle) {
        thread = new Thread(() -> {
            try {
                for (;;) {
                    int step = VAHelper.nextStep(bundle);
                    if (step == DTC.E_WOULDBLOCK) {
                        Thread.sleep(10);
                    } else if (step != DTC.E_OK) {
                        result = step;
                        break;
                    }
                }
            } catch (Exception e) {
                // interrupted
            } finally {
                try {
                    VAHelper.stop(bundle);
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "player");
        thread.start();
    }

    public boolean ended() {
        return !thread.isAlive();
    }

    /** The result that ended the stepping; 0 while it runs. */
    public int result() {
        return result;
    }

    /** Interrupts the stepping, which then stops the bundle. */
    @Override
    public void close() {
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
