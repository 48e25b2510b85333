/*
 * Reads what the platform server holds, through the client channel from testsupport.Session: the
 * domain tree with its units and resources, one unit by PUID, device self-description, groups, PTZ
 * commands, last GPS positions and a thumbnail. Several queries use in/out int arrays whose first
 * slot is a capacity or count on entry and the number actually returned on exit. Nodes are kept in
 * a tree keyed by id, so ids() reads a node's children in order. Error codes from the platform are
 * returned as they are, and the output slots are then left untouched.
 */
package com.melraro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melraro.channel.MC;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import testsupport.RealTime;
import testsupport.Session;

/** The resource tree, groups, PTZ, GPS and thumbnail, read from the platform stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class PlatformQueriesTest {
    /**
     * GATE and VAN are PUIDs held in the platform's data; resource ids are built from them as
     * PUID_TYPE_index.
     */
    private static final String GATE = "151000000000000001";
    private static final String VAN = "151000000000000004";

    private Session session;
    private MC mc;

    @Before
    public void login() throws Exception {
        session = new Session();
        mc = session.mc;
    }

    @After
    public void logout() throws Exception {
        session.close();
    }

    private static List<String> ids(TSNode node) {
        List<String> ids = new ArrayList<>();
        for (java.util.Map.Entry<String, TSNode> child : node.getChildrenSet())
            ids.add(child.getKey());
        return ids;
    }

    @Test
    public void readsTheResourceTree() throws Exception {
        DomainRoadSets sets = new DomainRoadSets();
        // getDomainRoad only fills the flat sets; format then builds them into the tree under
        // root.
        assertEquals(0, MCHelper.getDomainRoad(mc, sets));
        DomainNode root = new DomainNode();
        sets.format(root);
        assertEquals("Demo platform", root.toString());
        assertEquals(Arrays.asList("east", "west"), ids(root));

        DomainNode east = (DomainNode) root.findById("east");
        PeerUnit[] units = new PeerUnit[10];
        // In: room for 10 units; out: how many were returned, here 2.
        int[] count = {10};
        assertEquals(0, east.queryPUIDSets(mc, 0, count, units));
        assertEquals(2, count[0]);
        // The units must be attached to the domain before queryPUIDRes, which fills in resources
        // only for units the domain already holds.
        east.addAllPUs(units, 0, count[0]);
        assertEquals("Warehouse", units[0].toString());
        assertEquals("IPC-100", units[0].getModel());
        assertTrue(units[0].isOnline());
        assertTrue(!units[1].isOnline());

        int[] range = {10};
        // range works the same way as count: at most 10 units on entry, and 2 units whose
        // resources were read on exit.
        assertEquals(0, east.queryPUIDRes(mc, 0, range));
        assertEquals(2, range[0]);
        assertEquals(Arrays.asList("151000000000000002_IV_0", "151000000000000002_IA_0", "151000000000000002_PTZ_0"),
                ids(units[0]));
        // A PTZ resource is built as a PTZ node, so the tree gives the subclass for each resource
        // type.
        assertTrue(east.findById("151000000000000002_PTZ_0") instanceof PTZ);

        PeerUnit[] one = new PeerUnit[1];
        assertEquals(0, MCHelper.queryOnePU(mc, GATE, one));
        assertEquals(GATE, one[0].getPuid());
        assertEquals("Gate", one[0].toString());
        assertEquals("main entrance", one[0].getRemark());
        assertEquals(0, one[0].queryPuidRes(mc));
        // The gate has 7 resources, among them the storage resource, which is built as a Storager.
        assertEquals(7, ids(one[0]).size());
        assertTrue(one[0].findById(GATE + "_SG_0") instanceof Storager);

        int[] supported = new int[1];
        // Both calls return 0; the answer is in supported: 1 for GPS, 0 for Fax.
        assertEquals(0, MCHelper.isSuppExApp(mc, "GPS", supported));
        assertEquals(1, supported[0]);
        assertEquals(0, MCHelper.isSuppExApp(mc, "Fax", supported));
        assertEquals(0, supported[0]);
    }

    @Test
    public void aDeviceLoggedInDirectlyDescribesItself() throws Exception {
        // Logging in with the device's own PUID gives a channel to the device, not to the
        // platform.
        MC device = session.login(GATE, "device1");
        try {
            assertTrue(!device.isPlatform());
            PeerUnit pu = new PeerUnit();
            // initPUID takes the PUID from the channel itself, and initPURes then reads its
            // resources onto the unit.
            assertEquals(0, MCHelper.initPUID(pu, device));
            assertEquals(GATE, pu.getPuid());
            assertEquals(0, MCHelper.initPURes(pu, device));
            assertEquals("Gate", pu.toString());
            assertTrue(pu.findById(GATE + "_IV_0") instanceof InputVideo);
            assertTrue(((PeerUnitRes) pu.findById(GATE + "_OA_0")).isUsable());
        } finally {
            MCHelper.logout(device);
        }
    }

    @Test
    public void queryPUIDResPagesThroughTheDevicesOfADomain() throws Exception {
        DomainNode root = new DomainNode();
        PeerUnit[] units = {unit("151000000000000002"), unit("151000000000000003"), unit(VAN)};
        root.addAllPUs(units, 0, 3);

        // Offset 1 with room for 2 covers units[1] and units[2]: units[0] gets no resources, and
        // range reports 2.
        int[] range = {2};
        assertEquals(0, root.queryPUIDRes(mc, 1, range));
        assertEquals(2, range[0]);
        assertTrue(ids(units[0]).isEmpty());
        assertEquals(Arrays.asList(VAN + "_IV_0", VAN + "_GPS_0"), ids(units[2]));

        range[0] = 2;
        // An offset of 5 is past the 3 units, so nothing is read and range comes back 0.
        assertEquals(0, root.queryPUIDRes(mc, 5, range));
        assertEquals(0, range[0]);

        range[0] = 2;
        // A domain with no units attached also gives 0 units, with success.
        assertEquals(0, new DomainNode("west").queryPUIDRes(mc, 0, range));
        assertEquals(0, range[0]);
    }

    private static PeerUnit unit(String puid) {
        PeerUnit pu = new PeerUnit();
        pu.mPuid = puid;
        return pu;
    }

    @Test
    public void whatThePlatformDoesNotHoldGivesItsErrorCode() throws Exception {
        PeerUnit[] one = new PeerUnit[1];
        // For an unknown PUID the platform's code 11 is returned and the slot stays null.
        assertEquals(11, MCHelper.queryOnePU(mc, "151000000000000099", one));
        assertNull(one[0]);

        int[] count = {5};
        assertEquals(11, MCHelper.queryPUIDSets(mc, new DomainNode("north"), 0, count, new PeerUnit[5]));
        // On error the count is left as passed in, 5, not set to 0.
        assertEquals(5, count[0]);
    }

    @Test
    public void aResponseForAnotherOptIdIsRefused() throws Exception {
        Element[] request = {MCHelper.generateCustomRoot("C", "C_CAS_QueryDomainRoad")};
        // The response's operation id must match the one expected; a mismatch gives -2.
        assertEquals(-2, MCHelper.requestCustomResp(request, "C_CAS_QueryOnePU", mc));
    }

    @Test
    public void readsTheGroups() throws Exception {
        List<PUGroup> groups = new ArrayList<>();
        assertEquals(0, MCHelper.queryPUGroupInfo(mc, groups));
        assertEquals(2, groups.size());
        PUGroup entrances = groups.get(0);
        assertEquals("Entrances", entrances.toString());

        assertEquals(0, entrances.queryPUGroupNode(mc));
        // A group node's id is its node index as text, as goneNode's index 99 gives "99" further
        // down.
        assertEquals(Arrays.asList("11", "12"), ids(entrances));
        PUGroup front = (PUGroup) entrances.findById("11");
        assertTrue(front.isPUGroupNode());

        assertEquals(0, entrances.queryPUGroupRes(mc));
        // Querying the top group's resources also brings in the warehouse camera, which sits below
        // it.
        assertTrue(entrances.findById("151000000000000002_IV_0") instanceof InputVideo);
        assertEquals(0, front.queryPUGroupRes(mc));
        assertEquals(Arrays.asList(GATE + "_IV_0"), ids(front));

        // what the platform no longer holds goes when the group is queried again
        PUGroup goneNode = new PUGroup();
        goneNode.mNodeIndex = 99;
        InputVideo goneVideo = new InputVideo();
        goneVideo.mPuid = "151000000000000099";
        // Children that the platform does not hold are put straight into the child map, to show
        // that the next query removes them.
        entrances.mID2Children.put(goneNode.id(), goneNode);
        entrances.mID2Children.put(goneVideo.id(), goneVideo);
        assertEquals(0, entrances.queryPUGroupNode(mc));
        assertEquals(0, entrances.queryPUGroupRes(mc));
        assertNull(entrances.findById("99"));
        assertNull(entrances.findById(goneVideo.id()));
    }

    @Test
    public void aGroupNodeWithNothingBelowGivesAnEmptyAnswer() throws Exception {
        List<PUGroup> groups = new ArrayList<>();
        MCHelper.queryPUGroupInfo(mc, groups);
        groups.get(0).queryPUGroupNode(mc);
        PUGroup back = (PUGroup) groups.get(0).findById("12");

        // A node with nothing below it answers 0 to both queries and keeps no children.
        assertEquals(0, back.queryPUGroupNode(mc));
        assertEquals(0, back.queryPUGroupRes(mc));
        assertTrue(ids(back).isEmpty());
    }

    @Test
    public void ptzCommandsReachThePlatform() throws Exception {
        // A turn of -1 is sent as the turn-up command, and a zoom of 1 as the zoom-out command,
        // each with Degree=0.
        assertEquals(0, MCHelper.turnPTZ(mc, GATE, 0, -1));
        assertEquals(0, MCHelper.zoomPTZ(mc, GATE, 0, 1));
        assertEquals(0, MCHelper.setPTZPosition(mc, GATE, 0, 3));
        assertEquals(0, MCHelper.movePTZ2Position(mc, GATE, 0, 3));

        // The platform records commands as they arrive, so the test waits until all four are in.
        assertTrue(RealTime.waitFor(() -> session.platform.ptzCommands.size() == 4, 5000));
        assertEquals(Arrays.asList(
                GATE + " PTZ 0 C_PTZ_StartTurnUp Degree=0",
                GATE + " PTZ 0 C_PTZ_ZoomOutPicture Degree=0",
                GATE + " PTZ 0 C_PTZ_SetPresetPos PresetPos=3",
                GATE + " PTZ 0 C_PTZ_MoveToPresetPos PresetPos=3"), session.platform.ptzCommands);
    }

    @Test
    public void readsTheLastGpsDataAndAThumbnail() throws Exception {
        ArrayList<MCHelper.GPSDataInfo> list = new ArrayList<>();
        for (String puid : new String[]{VAN, "151000000000000002", GATE}) {
            MCHelper.GPSDataInfo info = new MCHelper.GPSDataInfo();
            info.mPuid = puid;
            list.add(info);
        }
        MCHelper.GPSDataInfo warehouse = list.get(1);
        assertEquals(0, MCHelper.queryLastGPSData(mc, list));
        // answered entries move to the end, in the platform's order; the unanswered one stays first
        assertSame(warehouse, list.get(0));
        assertEquals(VAN, list.get(1).mPuid);
        assertEquals(42.5f, list.get(1).mSpeed, 0);
        // The van's answer carries speed 42.5 and a UTC time in seconds, 1765960000.
        assertEquals(1765960000L, list.get(1).mUTC);
        assertEquals(31.2304, list.get(2).mLat, 1e-9);

        ByteBuffer[] jpeg = new ByteBuffer[1];
        assertEquals(0, MCHelper.requestThumbnail(mc, new MCHelper.ResInfo(GATE, "IV", 0), jpeg));
        // The thumbnail starts with FF D8, the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg[0].array(), 2));
        // An index the gate does not have gives 12, as the platform returns it.
        assertEquals(12, MCHelper.requestThumbnail(mc, new MCHelper.ResInfo(GATE, "IV", 5), jpeg));
    }
}
