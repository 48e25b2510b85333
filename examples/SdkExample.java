/*
 * Walks through the SDK as a client and as a device in one process, printing each result. After
 * startUp and login, the phone registers as an MPU whose receiver opens the camera when a video
 * request arrives. The client channel then lists devices by domain, plays the phone's camera,
 * reads groups, GPS data, PTZ and thumbnails, and replays today's recordings through the Replay
 * subclass. The device list from readDevices feeds the later steps. Teardown runs in reverse: the
 * phone's loop stops, the camera closes, logout, then cleanUp.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.android.mymodule.app2.R;

import com.melraro.channel.MC;
import com.melraro.channel.MPU;
import com.melraro.client.DomainNode;
import com.melraro.client.DomainRoadSets;
import com.melraro.client.MCHelper;
import com.melraro.client.PUGroup;
import com.melraro.client.PeerUnit;
import com.melraro.client.PeerUnitRes;
import com.melraro.client.StoredFileInfo;
import com.melraro.client.TSNode;
import com.melraro.common.MD5;
import com.melraro.va.TSRenderView;
import com.melraro.va.TSSurfaceView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.ReplayActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xml.sax.SAXException;

import testsupport.Camera;
import testsupport.Player;
import testsupport.RealTime;

/**
 * The SDK as a library: logs in to the platform at -Dplatform.address/-Dplatform.port as
 * -Dplatform.user/-Dplatform.password, registers this phone as a device (MPU) that films when
 * asked, reads the devices and groups, plays the phone's camera, sends a PTZ command, reads the
 * last GPS data and a thumbnail, opens the replay screen on today's recordings, and logs out,
 * printing each result (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * The Robolectric application, used for login, the MPU, the local broadcasts and the views.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by the broadcast receiver on the first ACTION_START_VIDEO and closed in run before
     * logout.
     */
    private Camera camera;

    @Test
    public void run() throws Exception {
        try (RealTime clock = new RealTime()) {
            // startUp comes before any login, and cleanUp runs at the end whether or not login
            // succeeded.
            MCHelper.startUp();
            // A one-element array serves as an out parameter: login stores the new channel in
            // mc[0].
            MC[] mc = new MC[1];
            int result = MCHelper.login(context, System.getProperty("platform.address"),
                    Integer.getInteger("platform.port"), System.getProperty("platform.user"),
                    System.getProperty("platform.password"), "system", false, mc);
            System.out.println("login -> " + result);
            // Every later step needs the channel, so it runs only on E_OK; the phone registers
            // first so it is on the platform before devices are listed and its camera is played.
            if (result == MCHelper.E_OK) {
                MPU phone = registerPhone();
                List<PeerUnit> devices = readDevices(mc[0]);
                watchPhone(mc[0]);
                readGroups(mc[0]);
                sendPtzAndReadGpsAndThumbnail(mc[0], devices);
                replayTodaysRecordings(mc[0], devices);
                phone.stopLoop();
                camera.close();
                MCHelper.logout(mc[0]);
                System.out.println("logout");
            }
            MCHelper.cleanUp();
        }
    }

    /** The device side: this phone registers as -Dphone.puid/-Dphone.password and films on demand. */
    private MPU registerPhone() throws Exception {
        // The phone's password is sent as the 16-byte MD5 digest of its bytes in the platform's
        // default charset.
        MPU phone = new MPU(context, System.getProperty("platform.address"), Integer.getInteger("platform.port"),
                System.getProperty("phone.puid"), MD5.encrypt(System.getProperty("phone.password").getBytes()),
                1, "PHONE-01", "Pixel", "1.0", false);
        phone.addRes("ST", "Example phone", "A phone as a camera");
        // The IV resource added here is what watchPhone plays with RES_IV, index 0.
        phone.addRes("IV", "Back camera", "");
        // 1 marks "no result yet": it is also the default for a missing extra_create_result, and
        // waitFor below ends as soon as the value differs.
        int[] registered = {1};
        IntentFilter filter = new IntentFilter("action_mc_created");
        filter.addAction("ACTION_START_VIDEO");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    // The first ACTION_START_VIDEO opens the camera. Creation broadcasts carry
                    // extra_context, and isMyContext keeps results of other channels from being
                    // taken as this phone's.
                    if ("ACTION_START_VIDEO".equals(intent.getAction()) && camera == null)
                        camera = new Camera(phone);
                    else if (phone.isMyContext(intent.getIntExtra("extra_context", 0)))
                        registered[0] = intent.getIntExtra("extra_create_result", 1);
                } catch (IOException e) {
                    // onReceive cannot throw a checked exception, so a failed Camera open is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        }, filter);
        // The receiver is registered before the loop starts, so the creation broadcast it triggers
        // cannot be missed; the wait below gives up after 5000 ms.
        phone.startLoop();
        RealTime.waitFor(() -> registered[0] != 1, 5000);
        System.out.println("phone registered -> " + registered[0]);
        return phone;
    }

    /** The client side plays the phone's camera for three seconds. */
    private void watchPhone(MC mc) throws Exception {
        TSSurfaceView view = new TSSurfaceView(context);
        // Requests index 0 of the phone's IV resource over the client channel; the bundle is what
        // Player and getState work on.
        VAHelper.VABundle bundle = VAHelper.start(context, view, System.getProperty("phone.puid"), VAHelper.RES_IV, 0, mc, null);
        // try-with-resources closes the Player after the three one-second samples.
        try (Player player = new Player(bundle)) {
            for (int second = 0; second < 3; second++) {
                RealTime.waitFor(() -> false, 1000);
                int[] size = new int[2];
                System.out.println("phone's camera: stream state " + VAHelper.getState(bundle)
                        + (bundle.getVideoSize(size) == 0 ? ", video " + size[0] + "x" + size[1] : ""));
            }
        }
    }

    private static List<PeerUnit> readDevices(MC mc) throws Exception {
        DomainRoadSets sets = new DomainRoadSets();
        // getDomainRoad fills sets, and format turns it into a tree under root.
        System.out.println("getDomainRoad -> " + MCHelper.getDomainRoad(mc, sets) + " " + sets.mName + " " + sets.mDomainRoads);
        DomainNode root = new DomainNode();
        sets.format(root);
        List<DomainNode> domains = new ArrayList<>();
        domains.add(root);
        // Only root and its direct children are queried; each child is cast to DomainNode, so the
        // tree must hold nothing else at that level.
        for (Map.Entry<String, TSNode> road : root.getChildrenSet())
            domains.add((DomainNode) road.getValue());

        List<PeerUnit> devices = new ArrayList<>();
        for (DomainNode domain : domains) {
            PeerUnit[] units = new PeerUnit[100];
            // count goes in as the capacity, 100, and queryPUIDSets leaves in it the number of
            // units it filled; only units[0] to units[count - 1] are used after that.
            int[] count = {units.length};
            domain.queryPUIDSets(mc, 0, count, units);
            // The units are added to the domain before queryPUIDRes fetches their resources with
            // the same count; the resources are then read from each unit's children below.
            domain.addAllPUs(units, 0, count[0]);
            domain.queryPUIDRes(mc, 0, count);
            for (int i = 0; i < count[0]; i++) {
                devices.add(units[i]);
                System.out.println("domain \"" + domain.getDomainRoad() + "\": device " + units[i].getPuid()
                        + " " + units[i] + (units[i].isOnline() ? " online" : " offline"));
                for (Map.Entry<String, TSNode> res : units[i].getChildrenSet())
                    System.out.println("    " + res.getKey() + " " + res.getValue());
            }
        }
        return devices;
    }

    private static void readGroups(MC mc) throws Exception {
        List<PUGroup> groups = new ArrayList<>();
        System.out.println("queryPUGroupInfo -> " + MCHelper.queryPUGroupInfo(mc, groups));
        for (PUGroup group : groups) {
            // Each group from queryPUGroupInfo gets its nodes and then its resources before its
            // children are printed.
            group.queryPUGroupNode(mc);
            group.queryPUGroupRes(mc);
            System.out.println("group " + group);
            for (Map.Entry<String, TSNode> child : group.getChildrenSet())
                System.out.println("    " + child.getKey() + " " + child.getValue());
        }
    }

    /** The shortest caller's replay screen: its hooks query and play through the example's channel. */
    public static class Replay extends ReplayActivity {
        /**
         * Static, because Robolectric creates the activity itself; replayTodaysRecordings sets it
         * before building the screen, and both hooks read it.
         */
        static MC channel;

        @Override
        protected int onBackgroundQuery(MCHelper.ResInfo source, long begin, long end, boolean desc,
                                        List<StoredFileInfo> files)
                throws InterruptedException, ParserConfigurationException, SAXException, IOException {
            // The screen's own search runs through the example's channel, with the same call used
            // to find today's files.
            return MCHelper.queryInStorageCell(channel, source, begin, end, desc, files);
        }

        @Override
        protected VAHelper.VABundle onBackgrondStartRend(Context context, TSRenderView view, StoredFileInfo sfi) {
            return VAHelper.start(context, view, sfi, channel, null);
        }
    }

    /** Opens the replay screen on the first camera with recordings today, and watches it play. */
    private static void replayTodaysRecordings(MC mc, List<PeerUnit> devices) throws Exception {
        // Hour, minute and second are reset to local midnight; leftover milliseconds vanish in the
        // division by 1000, so today is UTC seconds, as StoredFileInfo uses.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long today = midnight.getTimeInMillis() / 1000;
        for (PeerUnit pu : devices) {
            for (Map.Entry<String, TSNode> child : pu.getChildrenSet()) {
                PeerUnitRes res = (PeerUnitRes) child.getValue();
                List<StoredFileInfo> files = new ArrayList<>();
                // A resource is skipped unless it is IV, the query over [today, today + 86400)
                // returns 0, and at least one file came back; e.g. today = 1,000,000 asks for
                // 1,000,000 to 1,086,400.
                if (!"IV".equals(res.getResType())
                        || MCHelper.queryInStorageCell(mc, new MCHelper.ResInfo(res), today, today + 86400, true, files) != 0
                        || files.isEmpty())
                    continue;
                System.out.println("queryInStorageCell " + child.getKey() + " -> " + files.size() + " recordings today");
                // Set before buildActivity, because setup already runs the screen's hooks.
                Replay.channel = mc;
                Intent intent = new Intent();
                // The screen reads the source and its display name from these extras.
                intent.putExtra(ReplayActivity.EXTRA_SOURCE, new MCHelper.ResInfo(res));
                intent.putExtra(ReplayActivity.EXTRA_SOURCE_NAME, res.toString());
                ActivityController<Replay> controller = Robolectric.buildActivity(Replay.class, intent).setup();
                Replay screen = controller.get();
                // Eight one-second samples of the title, the day shown and the time display.
                for (int second = 0; second < 8; second++) {
                    RealTime.waitFor(() -> false, 1000);
                    System.out.println("replay \"" + screen.getTitle() + "\" " + text(screen, R.id.history_video_render_time_day)
                            + " " + text(screen, R.id.time_displayer));
                }
                // The surface is destroyed by hand, as in Icv2Example, before the activity goes;
                // return ends the method after the first camera with recordings.
                SurfaceView surface = screen.findViewById(R.id.history_video_render_view);
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
                    callback.surfaceDestroyed(surface.getHolder());
                controller.pause().stop().destroy();
                return;
            }
        }
    }

    private static String text(ReplayActivity screen, int id) {
        // Throws ClassCastException if id is not a TextView, and NullPointerException if the view
        // is absent.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void sendPtzAndReadGpsAndThumbnail(MC mc, List<PeerUnit> devices) throws Exception {
        // One entry per device with only mPuid set; queryLastGPSData fills the rest in place.
        ArrayList<MCHelper.GPSDataInfo> gps = new ArrayList<>();
        for (PeerUnit pu : devices) {
            MCHelper.GPSDataInfo info = new MCHelper.GPSDataInfo();
            info.mPuid = pu.getPuid();
            gps.add(info);
        }
        System.out.println("queryLastGPSData -> " + MCHelper.queryLastGPSData(mc, gps));
        for (MCHelper.GPSDataInfo info : gps) {
            // mUTC still 0 means no position came back for that device, so it is not printed.
            if (info.mUTC != 0)
                System.out.println("    " + info.mPuid + " at " + info.mLat + "," + info.mLng + " speed " + info.mSpeed);
        }
        for (PeerUnit pu : devices) {
            for (Map.Entry<String, TSNode> child : pu.getChildrenSet()) {
                PeerUnitRes res = (PeerUnitRes) child.getValue();
                if ("PTZ".equals(res.getResType()))
                    System.out.println("turnPTZ up " + pu.getPuid() + " -> " + MCHelper.turnPTZ(mc, pu.getPuid(), res.getResIdx(), -1));
                // Thumbnails are asked only of online devices; jpeg[0] is read only when the
                // result is 0, and remaining gives its size in bytes.
                if ("IV".equals(res.getResType()) && pu.isOnline()) {
                    ByteBuffer[] jpeg = new ByteBuffer[1];
                    int result = MCHelper.requestThumbnail(mc, new MCHelper.ResInfo(res), jpeg);
                    System.out.println("requestThumbnail " + res.getPuid() + " -> " + result
                            + (result == 0 ? ", " + jpeg[0].remaining() + " bytes of JPEG" : ""));
                }
            }
        }
    }
}
