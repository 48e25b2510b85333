/*
 * Tests PlayerActivity end to end against a PlatformServer whose log lines go into a byte buffer.
 * startPlay plays the uni-app host: it calls ICV2SDKWXModule.startPlay with local options and
 * builds the PlayerActivity from the Intent that was started. The tests then poll the log, the
 * REND thread and the surface size through RealTime.waitFor. Before creates the clock and server
 * for each test; After destroys a live activity, then closes server and clock in that order.
 */
package com.elrato.icv2_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.io.PrintStream;

import standin.platform.PlatformServer;
import testsupport.RealTime;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private RealTime clock;
    /**
     * Started with port 0; startPlay reads the port it actually listens on from platform.port().
     */
    private PlatformServer platform;
    /**
     * Written through an auto-flushing PrintStream, so each line is visible at once to the polling
     * assertions.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Set by startPlay; stop only destroys it if a test has not done so already.
     */
    private ActivityController<PlayerActivity> controller;

    @Before
    public void start() throws Exception {
        clock = new RealTime();
        platform = new PlatformServer(RealTime.PLATFORM_DATA, 0);
        platform.log = new PrintStream(log, true);
    }

    @After
    public void stop() throws Exception {
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        platform.close();
        clock.close();
    }

    /** Does the uni-app host's part: the JS call startPlay, then the activity it asked for. */
    private PlayerActivity startPlay(String password) {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ICV2SDKWXModule module = new ICV2SDKWXModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        JSONObject options = new JSONObject();
        options.put("address", "127.0.0.1");
        options.put("port", platform.port());
        options.put("user", "admin");
        options.put("password", password);
        options.put("epid", "system");
        options.put("fixaddress", true);
        options.put("puid", "151000000000000001");
        options.put("idx", 0);
        // startPlay starts its activity from this page, where getNextStartedActivity finds the
        // Intent.
        module.startPlay(options);

        Intent intent = shadowOf(page).getNextStartedActivity();
        // setup takes the player from create through resume, which is what starts login and
        // playback.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    private static boolean rendering() {
        // Rendering is judged by any live thread named REND, so no reflection into PlayerActivity
        // is needed.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("REND") && t.isAlive())
                return true;
        }
        return false;
    }

    /** The surface takes the video's 4:3 once the first key frame told its size. */
    private static boolean showsVideo(View surface) {
        // Measured size, not layout params: 320 by 240 is the 4:3 size the surface takes on.
        return surface.getMeasuredWidth() == 320 && surface.getMeasuredHeight() == 240;
    }

    @Test
    public void startPlayLogsInAndShowsTheLiveCamera() throws Exception {
        PlayerActivity player = startPlay("admin123");
        View surface = player.findViewById(R.id.playerSurface);
        // Up to 10000 ms for login, the stream and the first key frame to reach the surface.
        assertTrue(RealTime.waitFor(() -> showsVideo(surface), 10000));
        assertTrue(rendering());
        assertTrue(log.toString().contains("request C_SCHEDULER_StartStream to 151000000000000001"));
    }

    @Test
    public void switchStateStopsAndRestartsRenderingAndBackLogsOut() throws Exception {
        PlayerActivity player = startPlay("admin123");
        assertTrue(RealTime.waitFor(() -> log.toString().contains("stream begins"), 10000));

        player.switchState();
        // Checked without waiting, so switchState must have ended the REND thread before it
        // returns.
        assertFalse(rendering());
        assertTrue(RealTime.waitFor(() -> log.toString().contains("stream ends"), 5000));

        player.switchState();
        assertTrue(rendering());
        // Three parts means two occurrences, e.g. "a stream begins b stream begins c" splits into
        // a, b, c: the first start and the restart.
        assertTrue(RealTime.waitFor(() -> log.toString().split("stream begins").length == 3, 10000));

        player.backAction(null);
        assertTrue(player.isFinishing());
        // pause and stop come before the surface is destroyed, as when the window goes on a
        // device; destroy follows.
        controller.pause().stop();
        // the window goes, and with it the surface, as on a device
        SurfaceView surface = player.findViewById(R.id.playerSurface);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceDestroyed(surface.getHolder());
        controller.destroy();
        assertFalse(rendering());
        // The platform logs the logout once destroy has let go of the login.
        assertTrue(RealTime.waitFor(() -> log.toString().contains("logout: admin"), 5000));
    }

    @Test
    public void aWrongPasswordPlaysNothing() throws Exception {
        PlayerActivity player = startPlay("wrong");
        assertTrue(RealTime.waitFor(() -> log.toString().contains("login refused: admin"), 5000));
        // The extra 500 ms gives any stream that might start after the refusal time to show up in
        // the log.
        Thread.sleep(500);
        assertFalse(rendering());
        assertFalse(log.toString().contains("StartStream"));
        // A refused login leaves the player open rather than finishing it.
        assertFalse(player.isFinishing());
    }

    @Test
    public void aBrokenChannelShowsTheToastAndStopsRendering() throws Exception {
        startPlay("admin123");
        assertTrue(RealTime.waitFor(() -> log.toString().contains("stream begins"), 10000));

        // Closing the server breaks the player's channel, which should bring up the toast and end
        // rendering.
        platform.close();
        assertTrue(RealTime.waitFor(() -> "通道异常断开".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(rendering());
    }
}
