/*
 * Runs the phone's MPU end to end against the local platform server from testsupport.Session. The
 * phone registers with declared resources, streams its camera and GPS to the client in session.mc,
 * and takes part in talk and team talk audio; re-registration, a wrong password and a closed
 * channel are covered too. Every broadcast with one of the listed actions on the local broadcast
 * manager is collected in received, and the tests wait on it by action or by predicate for up to
 * five seconds. register() builds and starts the MPU and blocks until its created broadcast;
 * stop() halts the loop before the session closes.
 */
package com.melraro.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.common.MD5;
import com.melraro.va.StreamParam;
import com.melraro.va.TSSurfaceView;
import com.melraro.va.VAHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Camera;
import testsupport.Player;
import testsupport.RealTime;
import testsupport.Session;

/** The phone as a camera: an MPU registered with the platform stand-in, and a client of it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The PUID the phone registers as; its resource ids are built from it as PUID_TYPE_index, for
     * example PHONE + "_IV_0".
     */
    private static final String PHONE = "151000000000000009";
    /**
     * Only broadcasts with these actions reach received, so any action a test waits on must be
     * listed here.
     */
    private static final String[] ACTIONS = {"action_mc_created", "action_receive_event", "ACTION_START_VIDEO",
            "ACTION_START_AUDIO", "ACTION_START_READ_AUDIO", "ACTION_REQUEST_KEYFRAME", "ACTION_START_GPS",
            "ACTION_VIDEO_QUALITY_CHANGED", "ACTION_TALK_STATE_CHANGED"};

    private Session session;
    /**
     * The receiver adds to this list while waitForBroadcast scans it from the polling lambda; the
     * scan holds the list's lock, as iterating a synchronized list requires.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<>());
    private MPU mpu;

    @Before
    public void start() throws Exception {
        session = new Session();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(session.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() throws Exception {
        // mpu is null if the test never registered, or if the test stopped its loop itself and
        // cleared the field.
        if (mpu != null)
            mpu.stopLoop();
        session.close();
    }

    private Intent waitForBroadcast(String action) throws InterruptedException {
        return waitForBroadcast(intent -> intent.getAction().equals(action));
    }

    private Intent waitForBroadcast(Predicate<Intent> wanted) throws InterruptedException {
        Intent[] found = new Intent[1];
        RealTime.waitFor(() -> {
            synchronized (received) {
                // Every intent is checked, and a later match overwrites an earlier one, so the
                // newest matching broadcast is returned.
                for (Intent intent : received) {
                    if (wanted.test(intent))
                        found[0] = intent;
                }
            }
            return found[0] != null;
        }, 5000);
        // Null when nothing matched within 5000 ms; callers that assert non-null treat that as
        // failure.
        return found[0];
    }

    /** The phone registers, its resources declared before its channel is made. */
    private int register(String password, boolean... autoReconnect) throws InterruptedException {
        // The password is sent as its MD5. Auto-reconnect is on whenever any extra argument is
        // passed, because only the length of autoReconnect is checked, so even an explicit false
        // turns it on.
        mpu = new MPU(session.context, "127.0.0.1", session.platform.port(), PHONE, MD5.encrypt(password.getBytes()),
                1, "PHONE-01", "Pixel", "1.0", false, autoReconnect.length > 0);
        // The ST resource is added first; its name, "My phone", is what the client later shows as
        // the unit's name.
        mpu.addRes("ST", "My phone", "The phone's camera");
        // One resource of each type; as the first of its type, each gets index 0.
        for (String type : new String[]{"IV", "IA", "OA", "GPS"})
            mpu.addRes(type, type + " of the phone", "");
        mpu.startLoop();
        // A missing extra defaults to 1 rather than 0, so a broadcast without a result cannot pass
        // as success.
        return waitForBroadcast("action_mc_created").getIntExtra("extra_create_result", 1);
    }

    private PeerUnit phoneAsTheClientSeesIt() throws Exception {
        PeerUnit[] phone = new PeerUnit[1];
        // queryOnePU fills the one-slot array, and 0 is its success code here.
        assertEquals(0, MCHelper.queryOnePU(session.mc, PHONE, phone));
        return phone[0];
    }

    private static List<String> ids(PeerUnit pu) {
        List<String> ids = new ArrayList<>();
        // The children's keys are the resource ids.
        for (Map.Entry<String, ?> child : pu.getChildrenSet())
            ids.add(child.getKey());
        return ids;
    }

    private VAHelper.VABundle watch(String type, int stream) {
        StreamParam param = new StreamParam();
        // Stream 0 is the main stream; the quality test asks for stream 1 as the sub stream.
        param.setInteger(StreamParam.KEY_INT_STREAM_ID, stream);
        return VAHelper.start(session.context, new TSSurfaceView(session.context), PHONE, type, 0, session.mc, param);
    }

    @Test
    public void registersAndStreamsItsCameraToAClientAndGivesItsGps() throws Exception {
        assertEquals(0, register("phone9"));
        PeerUnit phone = phoneAsTheClientSeesIt();
        assertTrue(phone.isOnline());
        assertEquals("My phone", phone.toString());
        assertEquals("Pixel", phone.getModel());
        assertEquals(0, phone.queryPuidRes(session.mc));
        // ST does not appear among the children: only IV, IA, OA and GPS, in the order they were
        // declared.
        assertEquals(Arrays.asList(PHONE + "_IV_0", PHONE + "_IA_0", PHONE + "_OA_0", PHONE + "_GPS_0"), ids(phone));

        VAHelper.VABundle view = watch("IV", 0);
        try (Player player = new Player(view)) {
            Intent start = waitForBroadcast("ACTION_START_VIDEO");
            // The main stream is started at 512 × 1024 = 524288 bit/s and 15 frames a second.
            assertEquals(512 * 1024, start.getIntExtra("EXTRA_BITRATE", 0));
            assertEquals(15, start.getIntExtra("EXTRA_FRAMERATE", 0));
            // The Camera feeds frames through the MPU while the player plays them, until the view
            // has a key frame of 320 × 240.
            try (Camera camera = new Camera(mpu)) {
                assertTrue(RealTime.waitFor(() -> VAHelper.getState(view) == VAHelper.STEP_KEY_FRAME_GOTTEN, 5000));
                int[] size = new int[2];
                assertEquals(0, view.getVideoSize(size));
                assertArrayEquals(new int[]{320, 240}, size);
            }
        }

        assertTrue(waitForBroadcast("ACTION_START_GPS") != null);
        // Latitude 31.25, longitude 121.5, speed 36 and bearing 270 are checked on the client's
        // side below; the 10 is not checked.
        assertEquals(0, mpu.writeGPSFrame(31.25, 121.5, 10, 36, 270, MPU.GNSSTYPE_GPS));
        ArrayList<MCHelper.GPSDataInfo> gps = new ArrayList<>();
        gps.add(new MCHelper.GPSDataInfo());
        gps.get(0).mPuid = PHONE;
        assertTrue(RealTime.waitFor(() -> {
            try {
                // The frame reaches the platform asynchronously, so the test polls until the
                // stored latitude matches; an exception counts as not yet.
                return MCHelper.queryLastGPSData(session.mc, gps) == 0 && gps.get(0).mLat == 31.25;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertEquals(121.5, gps.get(0).mLng, 0);
        assertEquals(270f, gps.get(0).mBearing, 0);
        assertEquals(36f, gps.get(0).mSpeed, 0);
    }

    @Test
    public void thePlatformsRequestsBecomeBroadcastsAndTheRegistrationsAreKept() throws Exception {
        assertEquals(0, register("phone9"));
        // After the first registration the MPU keeps a count of 1, as text, in its local
        // preferences.
        assertEquals("1", session.context.getSharedPreferences("MPU_LOCAL_CONFIG", Context.MODE_PRIVATE)
                .getString("register_count", null));

        try (Player video = new Player(watch("IV", 0)); Player audio = new Player(watch("IA", 0))) {
            // With video and audio being watched, the platform's key-frame request and audio start
            // both arrive as broadcasts.
            assertTrue(waitForBroadcast("ACTION_REQUEST_KEYFRAME") != null);
            assertTrue(waitForBroadcast("ACTION_START_AUDIO") != null);
            // a second client asks for the sub stream: the device's quality changes
            try (Player sub = new Player(watch("IV", 1))) {
                Intent quality = waitForBroadcast("ACTION_VIDEO_QUALITY_CHANGED");
                // The sub stream is 256 × 1024 = 262144 bit/s at 10 frames a second, half the main
                // stream's rate.
                assertEquals(256 * 1024, quality.getIntExtra("EXTRA_BITRATE", 0));
                assertEquals(10, quality.getIntExtra("EXTRA_FRAMERATE", 0));
            }
        }

        assertEquals(0, mpu.sendNotify("admin", 0, (short) 0, "<Event Type=\"SOS\"/>"));
        Intent event = waitForBroadcast(intent -> "<Event Type=\"SOS\"/>".equals(intent.getStringExtra("extra_event_body")));
        // The event broadcast carries the context of the client in session.mc, which that channel
        // recognises as its own.
        assertTrue(session.mc.isMyContext(event.getIntExtra("extra_context", 0)));
    }

    @Test
    public void aClientTalksToTheDeviceUntilItStops() throws Exception {
        assertEquals(0, register("phone9"));
        // A result receiver with no handler that ignores every result, since startTalk needs one.
        ResultReceiver none = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
            }
        };
        VAHelper.VABundle talk = VAHelper.startTalk(session.context, PHONE, VAHelper.RES_OA, 0, none, session.mc);
        VAHelper.enableAudio(talk, 1);
        // 2048 bytes holds any audio frame this test reads.
        byte[] frame = new byte[2048];
        try (Player player = new Player(talk)) {
            assertTrue(waitForBroadcast("ACTION_START_READ_AUDIO") != null);
            // More than 12 bytes means a frame that carries audio past the 12-byte head.
            assertTrue(RealTime.waitFor(() -> read(frame) > 12, 5000));
        }
        // the device reads on what came until the talk is over
        assertTrue(RealTime.waitFor(() -> read(frame) == -12, 5000));
        // The default is true, so a broadcast without EXTRA_STATE would fail the check that the
        // talk stopped.
        assertEquals(false, waitForBroadcast("ACTION_TALK_STATE_CHANGED").getBooleanExtra("EXTRA_STATE", true));
    }

    /**
     * Turns IOException into an AssertionError so the read can run inside the polling lambdas,
     * which cannot throw checked exceptions.
     */
    private int read(byte[] frame) {
        try {
            return mpu.readAudioFrame(frame, 0, frame.length);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTeamTalkSendsTheDevicesAudioAndPlaysTheTeams() throws Exception {
        assertEquals(0, register("phone9"));
        MCHelper.StreamInfo team = new MCHelper.StreamInfo();
        // The talk to the other unit's OA resource fills team with the address, port and token the
        // phone then joins with.
        assertEquals(0, MCHelper.startTalk(mpu, new MCHelper.ResInfo("151000000000000001", "OA", 0), team));
        assertEquals(0, mpu.startTeamTalk(team.mIP, team.mPort, team.mToken));

        byte[] spoken = new byte[244];
        // 244 bytes of one value, so the echo can be compared byte for byte.
        Arrays.fill(spoken, (byte) 0x17);
        byte[] heard = new byte[2048];
        int[] length = new int[1];
        // The phone writes again on every poll, because frames sent before the team session is
        // ready may not come back.
        assertTrue(RealTime.waitFor(() -> {
            try {
                mpu.writeAudioFrame(1, spoken, 0, spoken.length);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return (length[0] = read(heard)) > 0;
        }, 5000));
        // the team's platform sends it back: a 12-byte storage head, then what was spoken
        assertEquals(12 + spoken.length, length[0]);
        assertArrayEquals(spoken, Arrays.copyOfRange(heard, 12, length[0]));

        mpu.postTeamtalkSessionEnd();
        // Once the team talk session is ended, the very next read gives -12.
        assertEquals(-12, read(heard));
    }

    @Test
    public void aPhoneReplacedOnThePlatformRegistersAgainWithItsResources() throws Exception {
        // Passed with auto-reconnect on, so the first phone can register again after being
        // replaced.
        assertEquals(0, register("phone9", true));
        // A second MPU with the same PUID and password but another serial; it is made without
        // auto-reconnect.
        MPU other = new MPU(session.context, "127.0.0.1", session.platform.port(), PHONE,
                MD5.encrypt("phone9".getBytes()), 1, "PHONE-02", "Pixel", "1.0", false);
        // Cleared so that only a created broadcast from after the second MPU starts is counted.
        received.clear();
        other.startLoop();
        try {
            assertTrue(waitForBroadcast("action_mc_created") != null);
            // Re-registration happens asynchronously, so the test polls until the platform lists
            // the phone's resources again.
            assertTrue(RealTime.waitFor(() -> {
                try {
                    PeerUnit phone = phoneAsTheClientSeesIt();
                    return phone.queryPuidRes(session.mc) == 0 && ids(phone).contains(PHONE + "_IV_0");
                } catch (Exception e) {
                    return false;
                }
            }, 5000));
        } finally {
            // Stopped even if an assertion failed; the first MPU is stopped in stop().
            other.stopLoop();
        }
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // The expected refusal code for a wrong password; after it the platform shows the phone as
        // offline.
        assertEquals(-9005, register("wrong"));
        assertTrue(!phoneAsTheClientSeesIt().isOnline());
    }

    @Test
    public void aResourceAddedOnceRegisteredIsListedAndAClosedChannelTakesNoFrames() throws Exception {
        assertEquals(0, register("phone9"));
        // Added after registration; since IV_0 already exists, the new camera gets index 1.
        mpu.addRes("IV", "Front camera", "");
        PeerUnit phone = phoneAsTheClientSeesIt();
        assertTrue(RealTime.waitFor(() -> {
            try {
                return phone.queryPuidRes(session.mc) == 0 && ids(phone).contains(PHONE + "_IV_1");
            } catch (Exception e) {
                return false;
            }
        }, 5000));

        // Once the loop is stopped, a write must throw IOException instead of taking the frame.
        mpu.stopLoop();
        try {
            mpu.writeVideoFrame(1, new byte[16], 0, 16, 0, 0, 0);
            fail("a closed channel took a frame");
        } catch (IOException expected) {
        }
        // Cleared so stop() does not stop the loop a second time.
        mpu = null;
    }
}
