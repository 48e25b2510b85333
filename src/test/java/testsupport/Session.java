package testsupport;

import android.content.Context;

import com.melraro.channel.MC;
import com.melraro.client.MCHelper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;

import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;

/**
 * A client of the platform stand-in: the clock running, the platform started with the shipped
 * data on a free loopback port (its log kept), the SDK started up and logged in as admin.
 */
public final class Session implements Closeable {
    public final Context context = RuntimeEnvironment.getApplication();
    public final RealTime clock = new RealTime();
    public final PlatformServer platform;
    public final MC mc;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    public Session() throws IOException, InterruptedException {
        platform = new PlatformServer(RealTime.PLATFORM_DATA, 0);
        platform.log = new PrintStream(log, true);
        MCHelper.startUp();
        mc = login("admin", "admin123");
    }

    public MC login(String user, String password) throws InterruptedException {
        MC[] out = new MC[1];
        int result = MCHelper.login(context, "127.0.0.1", platform.port(), user, password, "system", false, out);
        if (result != MCHelper.E_OK)
            throw new IllegalStateException("login: " + result);
        return out[0];
    }

    /** What the platform logged: logins, requests, streams. */
    public String log() {
        return log.toString();
    }

    @Override
    public void close() throws IOException {
        MCHelper.logout(mc);
        MCHelper.cleanUp();
        platform.close();
        clock.close();
    }
}
