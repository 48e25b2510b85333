import android.content.Context;

import com.melraro.channel.MC;
import com.melraro.client.DomainNode;
import com.melraro.client.DomainRoadSets;
import com.melraro.client.MCHelper;
import com.melraro.client.PUGroup;
import com.melraro.client.PeerUnit;
import com.melraro.client.PeerUnitRes;
import com.melraro.client.TSNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.RealTime;

/**
 * The SDK as a library: logs in to the platform at -Dplatform.address/-Dplatform.port as
 * -Dplatform.user/-Dplatform.password, reads the devices and groups, sends a PTZ command, reads the
 * last GPS data and a thumbnail, and logs out, printing each result (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        try (RealTime clock = new RealTime()) {
            MCHelper.startUp();
            MC[] mc = new MC[1];
            int result = MCHelper.login(context, System.getProperty("platform.address"),
                    Integer.getInteger("platform.port"), System.getProperty("platform.user"),
                    System.getProperty("platform.password"), "system", false, mc);
            System.out.println("login -> " + result);
            if (result == MCHelper.E_OK) {
                List<PeerUnit> devices = readDevices(mc[0]);
                readGroups(mc[0]);
                sendPtzAndReadGpsAndThumbnail(mc[0], devices);
                MCHelper.logout(mc[0]);
                System.out.println("logout");
            }
            MCHelper.cleanUp();
        }
    }

    private static List<PeerUnit> readDevices(MC mc) throws Exception {
        DomainRoadSets sets = new DomainRoadSets();
        System.out.println("getDomainRoad -> " + MCHelper.getDomainRoad(mc, sets) + " " + sets.mName + " " + sets.mDomainRoads);
        DomainNode root = new DomainNode();
        sets.format(root);
        List<DomainNode> domains = new ArrayList<>();
        domains.add(root);
        for (Map.Entry<String, TSNode> road : root.getChildrenSet())
            domains.add((DomainNode) road.getValue());

        List<PeerUnit> devices = new ArrayList<>();
        for (DomainNode domain : domains) {
            PeerUnit[] units = new PeerUnit[100];
            int[] count = {units.length};
            domain.queryPUIDSets(mc, 0, count, units);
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
            group.queryPUGroupNode(mc);
            group.queryPUGroupRes(mc);
            System.out.println("group " + group);
            for (Map.Entry<String, TSNode> child : group.getChildrenSet())
                System.out.println("    " + child.getKey() + " " + child.getValue());
        }
    }

    private static void sendPtzAndReadGpsAndThumbnail(MC mc, List<PeerUnit> devices) throws Exception {
        ArrayList<MCHelper.GPSDataInfo> gps = new ArrayList<>();
        for (PeerUnit pu : devices) {
            MCHelper.GPSDataInfo info = new MCHelper.GPSDataInfo();
            info.mPuid = pu.getPuid();
            gps.add(info);
        }
        System.out.println("queryLastGPSData -> " + MCHelper.queryLastGPSData(mc, gps));
        for (MCHelper.GPSDataInfo info : gps) {
            if (info.mUTC != 0)
                System.out.println("    " + info.mPuid + " at " + info.mLat + "," + info.mLng + " speed " + info.mSpeed);
        }
        for (PeerUnit pu : devices) {
            for (Map.Entry<String, TSNode> child : pu.getChildrenSet()) {
                PeerUnitRes res = (PeerUnitRes) child.getValue();
                if ("PTZ".equals(res.getResType()))
                    System.out.println("turnPTZ up " + pu.getPuid() + " -> " + MCHelper.turnPTZ(mc, pu.getPuid(), res.getResIdx(), -1));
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
