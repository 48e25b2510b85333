import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixdarix.etuoke.uniplugin_uhf6.Uhf6UnitModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the uni-app host's part for Uhf6UnitModule: creates the module and calls its JS methods as
 * JS would, printing what comes back. The tags in range come from -Duhf.tags (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UhfExample {
    private final HandlerThread js = new HandlerThread("JSThread");

    @Test
    public void run() throws InterruptedException {
        Uhf6UnitModule module = new Uhf6UnitModule();
        System.out.println("helloWorld -> " + module.helloWorld());
        System.out.println("getSyncRFID -> \"" + module.getSyncRFID() + "\"");

        js.start();
        callOnJsThread("asyncCount", module::asyncCount);
        callOnJsThread("asyncRfids", module::asyncRfids);
        js.quitSafely();

        System.out.println("setPower(20, 20) -> " + module.setPower(20, 20));
        System.out.println("setPower(40, 40) -> " + module.setPower(40, 40));
        module.close();
        System.out.println("close -> reader released");
    }

    /**
     * Calls an async method on the host's JS thread, which has a Looper, and lets the clock run
     * until its callback came.
     */
    private void callOnJsThread(String name, Consumer<UniJSCallback> method) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(js.getLooper()).post(() -> method.accept(data -> {
            System.out.println(name + " -> " + data);
            done.countDown();
        }));
        while (done.getCount() > 0) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
