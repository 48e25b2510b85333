/*
 * Checks client login to a local PlatformServer through MCHelper. The cases are a successful login
 * with its account details and event delivery, a wrong password, a port with no server, and a
 * connection the server drops. Each test gets its own RealTime, platform and MCHelper start-up,
 * and they are undone after it in the reverse order. A receiver collects event and channel-broken
 * broadcasts into received, which the tests poll.
 */
package com.melraro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.channel.EmptyHandleException;
import com.melraro.channel.MC;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.platform.PlatformServer;
import testsupport.RealTime;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private RealTime clock;
    private PlatformServer platform;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void start() throws Exception {
        clock = new RealTime();
        // Tests never use the 0 given here as a port; they connect to whatever platform.port()
        // reports.
        platform = new PlatformServer(RealTime.PLATFORM_DATA, 0);
        MCHelper.startUp();
        IntentFilter filter = new IntentFilter("action_receive_event");
        filter.addAction("action_channel_broken");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() throws Exception {
        // MCHelper is cleaned up before the platform closes, then the clock.
        MCHelper.cleanUp();
        platform.close();
        clock.close();
    }

    private int login(String user, String password, MC[] mc) throws InterruptedException {
        // The "system" argument comes back as the channel's EPID.
        return MCHelper.login(context, "127.0.0.1", platform.port(), user, password, "system", false, mc);
    }

    @Test
    public void logsInReceivesNotificationsAndLogsOut() throws Exception {
        MC[] mc = new MC[1];
        assertEquals(MCHelper.E_OK, login("admin", "admin123", mc));
        assertTrue(mc[0].isPlatform());
        // The admin account logs in with priority 1 and user index 1.
        assertEquals(1, mc[0].getPriority());
        assertEquals(1, mc[0].getUserIdx());
        assertEquals("system", mc[0].getEPID());

        platform.notifyClients("<Event ID=\"alarm\"/>");
        assertTrue(RealTime.waitFor(() -> !received.isEmpty(), 5000));
        // The server's notification arrives as an event broadcast whose body is the XML exactly as
        // sent.
        assertEquals("action_receive_event", received.get(0).getAction());
        assertEquals("<Event ID=\"alarm\"/>", received.get(0).getStringExtra("extra_event_body"));

        MCHelper.logout(mc[0]);
        try {
            // After logout the channel's handle is gone, so any getter throws
            // EmptyHandleException.
            mc[0].getCUID();
            fail("the channel is still there");
        } catch (EmptyHandleException expected) {
        }
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        MC[] mc = new MC[1];
        // The expected refusal code; the output slot stays null, so no channel is handed out.
        assertEquals(-3005, login("admin", "wrong", mc));
        assertNull(mc[0]);
    }

    @Test
    public void anAddressWithNoPlatformIsUnreachable() throws Exception {
        // The port is read before closing, so the login goes to an address where nothing listens
        // any more.
        int port = platform.port();
        platform.close();
        MC[] mc = new MC[1];
        assertEquals(MC.E_UNREACHABLE, MCHelper.login(context, "127.0.0.1", port, "admin", "admin123", "system", false, mc));
    }

    @Test
    public void thePlatformClosingTheConnectionBreaksTheChannel() throws Exception {
        MC[] mc = new MC[1];
        assertEquals(MCHelper.E_OK, login("admin", "admin123", mc));
        // Closing the server while logged in makes the channel-broken broadcast the first one
        // received.
        platform.close();

        assertTrue(RealTime.waitFor(() -> !received.isEmpty(), 5000));
        assertEquals("action_channel_broken", received.get(0).getAction());
        // Logged out anyway so the broken channel is released before cleanUp.
        MCHelper.logout(mc[0]);
    }
}
