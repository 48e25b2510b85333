/*
 * Builds XML command documents for an MC or TSChannel connection, sends them, and turns the XML
 * replies into client model objects. Each request starts from a custom envelope (M Type CusReq) or
 * a common one (M Type ComReq) made by the generate*Root helpers. It is serialized with
 * TSXMLHelper and goes out through requestWithResponse or sendRequestNoResponse. Replies come back
 * through parseCustomResp or parseCommonResponse, which yield a status code and pass the reply
 * body back in a one-slot array. Results reach the caller through arrays, lists and bundles, or as
 * children added to DomainNode, PeerUnit and PUGroup trees while that node's lock is held.
 */
package com.melraro.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.melraro.channel.MC;
import com.melraro.channel.MPU;
import com.melraro.channel.TSChannel;
import com.melraro.common.MD5;
import com.melraro.log.Log;
import com.melraro.va.Mp4Recorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Has only static members and nested value types and keeps no state of its own, so tree updates
 * rely on the synchronized blocks taken on the nodes the caller passes in.
 */
public class MCHelper {

    /**
     * Returned only by requestThumbnail, when the reply's Data attribute cannot be Base64-decoded.
     */
    private static final int E_RESPONSE = 1004;

    /**
     * Starts MPU before Mp4Recorder; cleanUp stops them in the reverse order, so the recorder is
     * shut down while MPU is still up.
     */
    public static void startUp() {
        MPU.startUp();
        Mp4Recorder.startup();
    }

    public static void cleanUp() {
        Mp4Recorder.cleanup();
        MPU.cleanUp();
    }

    /**
     * Success code. parseCustomResp and parseCommonResponse test SPError and Error against a
     * literal 0, so this value and that literal must stay equal.
     */
    public static final int E_OK = 0;


    /**
     * Creates an MC, waits for its connection to settle, and on success starts its loop and
     * returns it in mcOut[0]. MC receives the password only as an MD5 digest of its
     * default-charset bytes. Any failure after create deletes the MC and leaves mcOut[0]
     * untouched. An interrupt during the wait also deletes it and is rethrown as a new
     * InterruptedException.
     */
    public static int login(Context context, String ip, int port,
                            String puid, String pwd,
                            String clientVersion, boolean bWaitTimeout,
                            MC[] mcOut) throws InterruptedException {
        // A null password is treated as empty, so getBytes and the digest always have input.
        if (pwd == null) {
            pwd = "";
        }

        String sdkVersion =  String.format("SDK_%s", "2.0.15.0122");
        MC mc = new MC(context, ip, port, puid, MD5.encrypt(pwd.getBytes()), clientVersion, sdkVersion, bWaitTimeout);
        // A failing create returns its code at once, before any polling or loop start.
        int error = mc.create();
        if (error != E_OK) {
            return error;
        }

        // Poll budget: the do-while runs its body up to 151 times (the check sees 150 down to 0),
        // with a 100 ms sleep on each pending pass, so a connection still pending gives up after
        // about 15 seconds. Breaking on pass n leaves nTimeout at 151 - n, and running out leaves
        // it at -1. The check below relies on this to tell that the last pass was reached.
        int nTimeout = 150;
        do {
            error = mc.getConnectStatus();
            // Only E_WOULDBLOCK keeps the loop polling. Any other value, success or failure, ends
            // it at once.
            if (error == MC.E_WOULDBLOCK) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, so throwing a new
                    // InterruptedException is what tells the caller the wait was cancelled. The MC
                    // is deleted first because mcOut[0] is never set on this path, so the caller
                    // has no handle with which to release it.
                    Log.println("user canceled!");
                    mc.delete();
                    throw new InterruptedException();
                }
            }

            if (error != MC.E_WOULDBLOCK/*login done*/)
                break;
        } while ((nTimeout--) > 0);
        // Catches both a timeout still at E_WOULDBLOCK and a failing status read on the very last
        // pass, where nTimeout is already 0. Both are reported as E_UNREACHABLE. A success on that
        // last pass is kept.
        if (nTimeout <= 0 && error != E_OK) {
            error = MC.E_UNREACHABLE;
        }

        // Only failure paths reach this delete; mcOut[0] stays as the caller left it.
        if (error != E_OK) {
            mc.delete();
            return error;
        }

        // The loop starts only after the connection reports E_OK. mcOut[0] is written last, so
        // login never hands out an MC whose loop has not been started.
        mc.startLoop();
        mcOut[0] = mc;
        return error;
    }

    /**
     * Stops the MC's loop and then deletes it. Delete sits in finally, so it runs even if stopLoop
     * is interrupted. That interruption is only printed, so the caller cannot see it.
     */
    public static void logout(MC mc) {
        try {
            mc.stopLoop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mc.delete();
        }
    }

    /**
     * Asks for the domain road list with a custom request that has no body. On success, the
     * reply's first child element supplies SystemName and SystemDescription. The Name of every
     * DomainRoad element beneath it, at any depth and in document order, is appended to
     * sets.mDomainRoads, which is not cleared first.
     */
    public static int getDomainRoad(MC mc, DomainRoadSets sets) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element root = generateCustomRoot("C", "C_CAS_QueryDomainRoad");
        String[] xml = new String[]{TSXMLHelper.node2string(root.getOwnerDocument())};
        // Every custom request in this class uses opcode 3 with no PUID. xml[0] goes in as the
        // request and is read back as the reply, so the one-slot array carries both directions.
        int error = mc.requestWithResponse((byte) 3, null, xml);
        if (error == E_OK) {
            Element[] respMsgBody = new Element[1];
            error = parseCustomResp(xml[0], "C_CAS_QueryDomainRoad", respMsgBody);
            if (error == E_OK) {
                Element parent = TSXMLHelper.getFirstChildElement(respMsgBody[0]);
                sets.mName = parent.getAttribute("SystemName");
                sets.mDesc = parent.getAttribute("SystemDescription");

                NodeList names = parent.getElementsByTagName("DomainRoad");
                for (int i = 0; i < names.getLength(); i++) {
                    Element iter = (Element) names.item(i);
                    sets.mDomainRoads.add(iter.getAttribute("Name"));
                }
            }
        }

        return error;
    }


    /**
     * 查询 DomainRoad 下的 PeerUnit 集合
     *
     * @param mc
     * @param root         上一级, 为 null 时 DomainRoad 为空
     * @param offset       返回结果偏移量
     * @param count        [in] 请求的数量, [out] 实际返回的数量
     * @param nodes        返回的 PeerUnit
     * @return
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws InterruptedException
     */
    public static int queryPUIDSets(MC mc, DomainNode root,
                                     int offset, int[] count, PeerUnit[] nodes)
            throws IOException, SAXException,
            ParserConfigurationException, InterruptedException {

        // The PUIDSets element carries the paging window: the DomainRoad of root (an empty string
        // when root is null), Offset, and Count taken from count[0].
        Element docRoot = generateCustomRoot("C", "C_CAS_QueryPUIDSets");
        TSXMLHelper.createElement(docRoot, "PUIDSets",
                "DomainRoad", root == null ? "" : root.getDomainRoad(),
                "Offset", offset,
                "Count", count[0]);

        String[] xml = new String[]{TSXMLHelper.node2string(docRoot.getOwnerDocument())};
        int error = mc.requestWithResponse((byte) 3, null, xml);

        if (error == E_OK) {
            TSXMLHelper.parseXML(xml[0]);
            Element[] parents = new Element[1];
            error = parseCustomResp(xml[0], "C_CAS_QueryPUIDSets", parents);
            if (error == E_OK) {
                // The C element's first child wraps the PUID list. When it is absent, nothing is
                // stored and count[0] becomes 0.
                parents[0] = TSXMLHelper.getFirstChildElement(parents[0]);
                if (parents[0] != null) {
                    NodeList puids = parents[0].getElementsByTagName("PUID");
                    // Locks root when one is given, otherwise the nodes array, so concurrent
                    // queries on the same domain node do not interleave their writes to
                    // mID2Children. nodes must have a slot for every returned PUID. A longer reply
                    // throws ArrayIndexOutOfBoundsException after the earlier units have already
                    // been attached to root.
                    synchronized (root == null ? nodes : root) {
                        Map<String, TSNode> children = root == null ? null : root.mID2Children;
                        for (int i = 0; i < puids.getLength(); i++) {
                            Element element = (Element) puids.item(i);
                            final PeerUnit unit = createPeerUnit(element);
                            if (root != null) {
                                // Children are keyed by id(), so a unit already present under that
                                // id is replaced. The new unit is linked back to root as its
                                // parent.
                                children.put(unit.id(), unit);
                                unit.mParent = root;
                            }
                            nodes[i] = unit;
                        }
                    }
                    // count[0] turns from the number requested into the number received. Asking
                    // for 50 and getting 12 leaves count[0] at 12, with nodes[0..11] filled and
                    // later slots untouched.
                    count[0] = puids.getLength();
                } else {
                    count[0] = 0;
                }

            }
        }

        return error;
    }

    /**
     * Fetches a single peer unit by PUID. requestCustomResp swaps roots[0] for the reply's C
     * element, whose first child describes the unit. That element's children are then scanned for
     * the one with Type ST, whose Name, Description, Enable and Remark override the values read
     * from the unit element.
     */
    public static int queryOnePU(MC mc,
                                 String puid, PeerUnit[] parents) throws IOException, SAXException, ParserConfigurationException, InterruptedException {
        Element root = generateCustomRoot("C", "C_CAS_QueryOnePU");

        Element PUID = TSXMLHelper.createElement(root, "PUID");
        TSXMLHelper.createText(PUID, puid);

        Element[] roots = new Element[]{root};
        int error = requestCustomResp(roots, "C_CAS_QueryOnePU", mc);
        if (error == E_OK) {
            parents[0] = createPeerUnit(TSXMLHelper.getFirstChildElement(roots[0]));//这里的 PUInfo 也包含了 ST 信息
            // createPeerUnit takes the PUID from the element's text content, but this reply
            // carries it in a PUID attribute, so it is reassigned here.
            parents[0].mPuid = TSXMLHelper.getFirstChildElement(roots[0]).getAttribute("PUID");
            Element element = TSXMLHelper.getFirstChildElement(TSXMLHelper.getFirstChildElement(roots[0]));
            // Linear walk over the siblings. If no ST entry exists, the fields keep what
            // createPeerUnit set.
            while (element != null && !"ST".equals(element.getAttribute("Type"))) {
                element = TSXMLHelper.getNextSibling(element);
            }
            if (element != null) {
                parents[0].mName = element.getAttribute("Name");
                parents[0].mDesc = element.getAttribute("Description");
                parents[0].mEnable = "1".equals(element.getAttribute("Enable"));
                parents[0].mRemark = element.getAttribute("Remark");
            }

        }

        return error;
    }

    /**
     * Fetches online state and resources for several units and merges them into nodes already in
     * root's tree. root must be non-null, since findById is called on it for every reply entry.
     * Reply entries whose PUID is not found under root are dropped.
     */
    public static int queryPUIDRes(MC mc, DomainNode root,
                                   String[] puids) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element docRoot = generateCustomRoot("C", "C_CAS_QueryPUIDRes");
        for (String puid : puids) {
            // Stops at the first null, so a partly filled array works: {"a", "b", null, "c"} sends
            // only a and b.
            if (puid == null) {
                break;
            }
            Element PUID = TSXMLHelper.createElement(docRoot, "PUID");
            TSXMLHelper.createText(PUID, puid);
        }

        String[] xml = new String[]{TSXMLHelper.node2string(docRoot.getOwnerDocument())};
        int error = mc.requestWithResponse((byte) 3, null, xml);
        if (error == E_OK) {
            Element[] parents = new Element[1];
            error = parseCustomResp(xml[0], "C_CAS_QueryPUIDRes", parents);
            if (error == E_OK) {
                Element cur = TSXMLHelper.getFirstChildElement(parents[0]);
                while (cur != null) {
                    final PeerUnit pu = createPURes(cur);
                    // A match that is not a PeerUnit makes this cast throw ClassCastException.
                    PeerUnit item = (PeerUnit) root.findById(pu.getPuid());
                    if (item != null) {
                        // Merges rather than replaces: children with the same key are overwritten,
                        // other existing children stay, and each moved child is reparented to the
                        // tree node.
                        synchronized (item) {
                            item.mOnline = pu.mOnline;
                            Iterator<Entry<String, TSNode>> iterator = pu.getChildrenSet().iterator();
                            while (iterator.hasNext()) {
                                Entry<String, TSNode> next = iterator.next();
                                item.mID2Children.put(next.getKey(), next.getValue());
                                next.getValue().mParent = item;
                                // Removal goes through the iterator, which is the only way to
                                // delete entries during this iteration without a
                                // ConcurrentModificationException.
                                iterator.remove();
                            }
                        }
                    }
                    cur = TSXMLHelper.getNextSibling(cur);
                }
            }
        }

        return error;
    }

    /**
     * Single-unit variant: every element in the reply is merged into root itself, under root's
     * lock, whatever PUID it names.
     */
    public static int queryPUIDRes(MC mc, PeerUnit root) throws ParserConfigurationException, InterruptedException, IOException, SAXException {
        Element docRoot = generateCustomRoot("C", "C_CAS_QueryPUIDRes");
        String puid = root.getPuid();
        Element PUID = TSXMLHelper.createElement(docRoot, "PUID");
        TSXMLHelper.createText(PUID, puid);
        String[] xml = new String[]{TSXMLHelper.node2string(docRoot.getOwnerDocument())};
        int error = mc.requestWithResponse((byte) 3, null, xml);
        if (error == E_OK) {
            Element[] parents = new Element[1];
            error = parseCustomResp(xml[0], "C_CAS_QueryPUIDRes", parents);
            if (error == E_OK) {
                Element cur = TSXMLHelper.getFirstChildElement(parents[0]);
                while (cur != null) {
                    final PeerUnit pu = createPURes(cur);

                    synchronized (root) {
                        root.mOnline = pu.mOnline;
                        Iterator<Entry<String, TSNode>> iterator = pu.getChildrenSet().iterator();
                        while (iterator.hasNext()) {
                            Entry<String, TSNode> next = iterator.next();
                            root.mID2Children.put(next.getKey(), next.getValue());
                            next.getValue().mParent = root;
                            iterator.remove();
                        }
                    }

                    cur = TSXMLHelper.getNextSibling(cur);
                }
            }
        }

        return error;
    }

    /**
     * Lists the top-level groups. Each reply child becomes a PUGroup with mIndex taken from its
     * Index attribute and mNodeIndex 0. Groups are appended to the list without clearing it and
     * without a lock, so callers that share the list must guard it themselves.
     */
    public static int queryPUGroupInfo(MC mc, List<PUGroup> groups) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element docRoot = generateCustomRoot("C", "C_CAS_QueryPUGroupInfo");

        String[] xml = new String[]{TSXMLHelper.node2string(docRoot.getOwnerDocument())};
        int error = mc.requestWithResponse((byte) 3, null, xml);
        if (error == E_OK) {
            Element[] parents = new Element[1];
            error = parseCustomResp(xml[0], "C_CAS_QueryPUGroupInfo", parents);
            if (error == E_OK) {
                Element cur = TSXMLHelper.getFirstChildElement(parents[0]);
                while (cur != null) {
                    final PUGroup group = createPUGroup(cur, false);
                    groups.add(group);

                    cur = TSXMLHelper.getNextSibling(cur);
                }
            }
        }

        return error;
    }

    /**
     * Fetches one page of inner groups under parent, identified by its Index and NodeIndex plus
     * the Offset/Count window. Each reply child becomes an inner group stored in parent's children
     * by id(), and overlapping pages replace entries with the same id. Only the put is locked;
     * each child's fields are set before it becomes reachable through parent.
     */
    public static int queryPUGroupNode(MC mc, PUGroup parent,
                                       int offset,
                                       int count) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element docRoot = generateCustomRoot("C", "C_CAS_QueryPUGroupNode");
        TSXMLHelper.createElement(docRoot, "PUGroup",
                "Index", parent.mIndex,
                "NodeIndex", parent.mNodeIndex,
                "Offset", offset,
                "Count", count);

        String[] xml = new String[]{TSXMLHelper.node2string(docRoot.getOwnerDocument())};
        int error = mc.requestWithResponse((byte) 3, null, xml);
        if (error == E_OK) {
            Element[] parents = new Element[1];
            error = parseCustomResp(xml[0], "C_CAS_QueryPUGroupNode", parents);
            if (error == E_OK) {
                Element cur = TSXMLHelper.getFirstChildElement(parents[0]);
                while (cur != null) {
                    final PUGroup group = createPUGroup(cur, true);
                    // createPUGroup left mIndex at 0 for inner groups. Copying parent's value
                    // makes a later request on this child send the top-level Index alongside its
                    // own NodeIndex.
                    group.mIndex = parent.mIndex;//继承自上层

                    group.mParent = parent;
                    synchronized (parent) {
                        parent.mID2Children.put(group.id(), group);
                    }

                    cur = TSXMLHelper.getNextSibling(cur);
                }
            }
        }

        return error;
    }

    /**
     * Fetches one page of video resources belonging to a group. Each reply child becomes an
     * InputVideo keyed by id() in parent's children. The whole loop runs under parent's lock, so
     * other code that locks parent never sees a half-added page.
     */
    public static int queryPUGroupResource(MC mc, PUGroup parent,
                                           int offset,
                                           int count) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {
        Element docRoot = generateCustomRoot("C", "C_CAS_QueryPUGroupResource");
        TSXMLHelper.createElement(docRoot, "PUGroup",
                "Index", parent.mIndex,
                "NodeIndex", parent.mNodeIndex,
                "Offset", offset,
                "Count", count);

        String[] xml = new String[]{TSXMLHelper.node2string(docRoot.getOwnerDocument())};
        int error = mc.requestWithResponse((byte) 3, null, xml);
        if (error == E_OK) {
            Element[] parents = new Element[1];
            error = parseCustomResp(xml[0], "C_CAS_QueryPUGroupResource", parents);
            if (error == E_OK) {
                Element cur = TSXMLHelper.getFirstChildElement(parents[0]);
                synchronized (parent) {
                    while (cur != null) {
                        InputVideo iv = createPUGroupRes(cur);
                        parent.mID2Children.put(iv.id(), iv);
                        iv.mParent = parent;
                        cur = TSXMLHelper.getNextSibling(cur);
                    }
                }
            }
        }

        return error;
    }



	/*☆ type定义如下:
		-2：开始向左转
		-1：开始向上转动
		0：停止转动
		1：开始向下转动
		2：开始向右转
	 */

    public static int turnPTZ(MC mc, String Puid, int PTZIdx, int type) {
        String szOptID = null;
        switch (type) {
            case -1:
                szOptID = "C_PTZ_StartTurnUp";
                break;
            case 0:
                szOptID = "C_PTZ_StopTurn";
                break;
            case 1:
                szOptID = "C_PTZ_StartTurnDown";
                break;
            case 2:
                szOptID = "C_PTZ_StartTurnRight";
                break;
            case -2:
                szOptID = "C_PTZ_StartTurnLeft";
                break;
            default:
                break;
        }
        // A document-builder failure is printed and reported as -1. Otherwise the result is the
        // send status, since these commands get no reply.
        try {
            return turnPTZ(mc, Puid, PTZIdx, szOptID);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Zoom uses the same one-way PTZ command path as turning. -1 selects C_PTZ_ZoomInPicture, 0
     * stops zooming and 1 selects C_PTZ_ZoomOutPicture. A document-builder failure yields -1.
     */
    public static int zoomPTZ(MC mc, String Puid, int PTZIdx, int type) {
        String szOptID = null;
        switch (type) {
            case -1:
                szOptID = "C_PTZ_ZoomInPicture";
                break;
            case 0:
                szOptID = "C_PTZ_StopPictureZoom";
                break;
            case 1:
                szOptID = "C_PTZ_ZoomOutPicture";
                break;
            default:
                break;
        }
        try {
            return turnPTZ(mc, Puid, PTZIdx,  szOptID);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Sends a one-way PTZ command to Puid with opcode -55. The command is a common C envelope
     * whose Res names the PTZ index and the operation, with a Param of Degree 0. Only the send
     * status comes back; no reply is read.
     */
    public static int turnPTZ(MC mc, String Puid, int PTZIdx, String szOptID) throws ParserConfigurationException {
        Element DOM = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
        Element Action = TSXMLHelper.createElement(DOM, "Res", "Type", "PTZ", "Idx", PTZIdx, "OptID",
                szOptID);
        TSXMLHelper.createElement(Action, "Param", "Degree", 0);

        return mc.sendRequestNoResponse((byte) -55, Puid, TSXMLHelper.node2string(DOM.getOwnerDocument()));
    }

    /**
     * Same one-way PTZ path as turnPTZ, with OptID C_PTZ_MoveToPresetPos and the preset number
     * carried in the PresetPos parameter.
     */
    public static int movePTZ2Position(MC mc, String Puid,
                                       int PTZIdx,
                                       int nPositionIndex) throws ParserConfigurationException {
        Element DOM = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
        Element Action = TSXMLHelper.createElement(DOM, "Res", "Type", "PTZ", "Idx", PTZIdx, "OptID",
                "C_PTZ_MoveToPresetPos");
        TSXMLHelper.createElement(Action, "Param", "PresetPos", nPositionIndex);

        return mc.sendRequestNoResponse((byte) -55, Puid, TSXMLHelper.node2string(DOM.getOwnerDocument()));
    }

    /**
     * Identical to movePTZ2Position except for the OptID C_PTZ_SetPresetPos; both put
     * nPositionIndex in PresetPos.
     */
    public static int setPTZPosition(MC mc, String Puid,
                                     int PTZIdx,
                                     int nPositionIndex) throws ParserConfigurationException {

        Element DOM = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
        Element Action = TSXMLHelper.createElement(DOM, "Res", "Type", "PTZ", "Idx", PTZIdx, "OptID",
                "C_PTZ_SetPresetPos");
        TSXMLHelper.createElement(Action, "Param", "PresetPos", nPositionIndex);

        return mc.sendRequestNoResponse((byte) -55, Puid, TSXMLHelper.node2string(DOM.getOwnerDocument()));
    }

    /**
     * Lists the stored files for one resource between begin and end. The query is a control
     * request on storage resource ST 0 with Offset 0 and Count Integer.MAX_VALUE (sent as the
     * string 2147483647), so the whole range is asked for in one call. Type is 0 when bVOD is true
     * and 1 otherwise. Each element under the reply body becomes a StoredFileInfo appended to
     * listFiles, which is not cleared first.
     */
    public static int queryInStorageCell(MC mc,
                                         ResInfo output,
                                         long begin, long end,
                                         boolean bVOD,
                                         List<StoredFileInfo> listFiles) throws ParserConfigurationException, InterruptedException, SAXException, IOException {

        Element root = generateCommonCTLRoot1(mc, "C_CSS_QueryStorageFiles", new ResInfo(null, "ST", 0));

        TSXMLHelper.addAttrs(root,
                "Offset", 0,
                "Count", String.valueOf(Integer.MAX_VALUE),
                "Begin", begin,
                "End", end,
                "Type", bVOD ? 0 : 1);

        // root here is the Param element, so getOwnerDocument().getDocumentElement() climbs to M
        // and OSets is placed beside C rather than inside Param.
        Element OSets = TSXMLHelper.createElement(root.getOwnerDocument().getDocumentElement(), "OSets");
        // OType is byte2Short of -55, that is -55 + 256 = 201. The entry names the output resource
        // the query is about.
        TSXMLHelper.createElement(OSets, "Res",
                "OType", byte2Short((byte) -55),
                "OID", output.mPuid,
                "Type", output.mResType,
                "Idx", output.mResIdx);

        Element[] roots = new Element[]{root};
        final String szOptID = "C_CSS_QueryStorageFiles";
        // Uses opcode 14 with the OptID pinned, so a reply for a different operation fails with
        // -2.
        int error = requestCommonResp(roots, (byte) 14, null, new String[]{szOptID}, mc);
        if (error == E_OK) {

            // parseCommonResponse has already stepped to the first child of ComRes. The files are
            // the children of that element.
            roots[0] = TSXMLHelper.getFirstChildElement(roots[0]);

            while (roots[0] != null) {
                final StoredFileInfo file = createStoredFile(roots[0]);
                listFiles.add(file);
                roots[0] = TSXMLHelper.getNextSibling(roots[0]);
            }
        }

        return error;
    }


    /**
     * Endpoint filled by startStream, startCall and startTalk from the reply's IP, Port and Token
     * attributes, and read back by voidFile.
     */
    public static class StreamInfo {
        public String mIP;
        public int mPort;
        public int mUDPPort;
        public String mToken;
    }

    /**
     * Opens a media stream on output and fills streamInfo. An optional first extra argument
     * selects the stream number; it must be an Integer or the cast throws, and it defaults to 0.
     * On a platform channel the request goes to the scheduler as ST, with an OSets entry naming
     * the real resource, using opcode 5. Otherwise a pull-mode start is sent straight to the
     * resource with opcode -55. A missing or non-numeric Port in the reply throws
     * NumberFormatException.
     */
    public static int startStream(TSChannel mc,
                                  ResInfo output,
                                  StreamInfo streamInfo, Object... args) throws ParserConfigurationException,
            InterruptedException, IOException, SAXException {

        Element root = generateCommonRoot("C", mc.getPriority(), mc.getEPID());

        int nStream = 0;
        if (args.length != 0) {
            nStream = (Integer) args[0];
        }


        int error = E_OK;
        if (mc.isPlatform()) {
            // mResType is swapped to ST only while the Res element is built and is restored right
            // after, so the OSets entry below and the caller's ResInfo keep the real type.
            final String resType = output.mResType;
            output.mResType = "ST";
            Element res = TSXMLHelper.createElement(root, "Res",
                    "Type", output.mResType,
                    "Idx", output.mResIdx,
                    "OptID", "C_SCHEDULER_StartStream",
                    "Stream", nStream);
            output.mResType = resType;

            TSXMLHelper.createElement(res, "Param", "TransMode", "AUTO");

            // root is the C element returned by generateCommonRoot, so its parent is M and OSets
            // ends up beside C.
            res = (Element) root.getParentNode();//合并OSet
            res = TSXMLHelper.createElement(res, "OSets");

            res = TSXMLHelper.createElement(res, "Res",
                    "OType", byte2Short((byte) -55),
                    "OID", output.mPuid,
                    "Type", output.mResType,
                    "Idx", output.mResIdx);
            TSXMLHelper.createElement(res, "Param", "TransMode", "AUTO");
            Element[] roots = new Element[]{root};
            // The expected OptID is pinned here. The non-platform branch passes null and skips the
            // check.
            error = requestCommonResp(roots, (byte) 5, null, new String[]{"C_SCHEDULER_StartStream"}, mc);
            if (error == E_OK) {
                streamInfo.mIP = roots[0].getAttribute("IP");
                streamInfo.mPort = Integer.parseInt(roots[0].getAttribute("Port"));
                streamInfo.mToken = roots[0].getAttribute("Token");
            }
        } else {
            TSXMLHelper.createElement(root, "Res",
                    "Type", output.mResType,
                    "Idx", output.mResIdx,
                    "OptID", "C_RES_StartStream_PullMode",
                    "Stream", nStream);

            Element[] roots = new Element[]{root};
            error = requestCommonResp(roots, (byte) -55, null, null, mc);
            if (error == E_OK) {
                streamInfo.mIP = roots[0].getAttribute("IP");
                streamInfo.mPort = Integer.parseInt(roots[0].getAttribute("Port"));
                streamInfo.mToken = roots[0].getAttribute("Token");
            }
        }

        return error;
    }


    /**
     * Opens a call channel and fills streamInfo from the reply. Platform channels route through
     * the scheduler: the request targets ST, an OSets entry names the real resource, and it goes
     * out with opcode 5 and no PUID. Other channels send C_OA_StartCall_PullMode to the resource's
     * PUID with opcode -55. Neither branch checks the reply OptID.
     */
    public static int startCall(TSChannel mc,
                                ResInfo output,
                                StreamInfo streamInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int error = E_OK;
        Element root;
        Element[] roots;
        String puid = null;
        byte opType = 5;
        if (mc.isPlatform()) {
            final String resType = output.mResType;
            // Same swap-and-restore of mResType as in startStream: ST for the Res element, the
            // original type for OSets.
            output.mResType = "ST";
            root = generateCommonCTLRoot1(mc, "C_SCHEDULER_StartCall", output);
            output.mResType = resType;

            Element OSets = TSXMLHelper.createElement(root.getOwnerDocument().getDocumentElement(), "OSets");
            TSXMLHelper.createElement(OSets, "Res",
                    "OType", byte2Short((byte) -55),
                    "OID", output.mPuid,
                    "Type", output.mResType,
                    "Idx", output.mResIdx);

            roots = new Element[]{root};
        } else {
            root = generateCommonCTLRoot1(mc, "C_OA_StartCall_PullMode", output);
            puid = output.getPuid();
            opType = (byte) -55;
            roots = new Element[]{root};
        }

        error = requestCommonResp(roots, opType, puid, null, mc);
        if (error == E_OK) {
            streamInfo.mIP = roots[0].getAttribute("IP");
            streamInfo.mPort = Integer.parseInt(roots[0].getAttribute("Port"));
            streamInfo.mToken = roots[0].getAttribute("Token");
        }

        return error;
    }

    /**
     * Follows startCall step for step with the Talk OptIDs. opType is assigned in both branches
     * because, unlike in startCall, it has no default.
     */
    public static int startTalk(TSChannel mc,
                                ResInfo output,
                                StreamInfo streamInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        int error = E_OK;

        Element root;
        Element[] roots;
        byte opType;
        String puid = null;
        if (mc.isPlatform()) {
            final String resType = output.mResType;
            output.mResType = "ST";
            root = generateCommonCTLRoot1(mc, "C_SCHEDULER_StartTalk", output);
            output.mResType = resType;

            Element OSets = TSXMLHelper.createElement(root.getOwnerDocument().getDocumentElement(), "OSets");
            TSXMLHelper.createElement(OSets, "Res",
                    "OType", byte2Short((byte) -55),
                    "OID", output.mPuid,
                    "Type", output.mResType,
                    "Idx", output.mResIdx);

            roots = new Element[]{root};
            opType = 5;
        } else {
            root = generateCommonCTLRoot1(mc, "C_OA_StartTalk_PullMode", output);
            puid = output.getPuid();
            opType = (byte) -55;
            roots = new Element[]{root};
        }
        error = requestCommonResp(roots, opType, puid, null, mc);
        if (error == E_OK) {
            streamInfo.mIP = roots[0].getAttribute("IP");
            streamInfo.mPort = Integer.parseInt(roots[0].getAttribute("Port"));
            streamInfo.mToken = roots[0].getAttribute("Token");
        }

        return error;
    }

    /**
     * Asks the storage service to play file back to the endpoint in streamInfo, whose IP, Port and
     * Token must already be set, as the start* methods leave them. Pathname joins path and name
     * with no separator: path "/rec/" and name "a.mp4" give "/rec/a.mp4". Only the status is
     * returned; the reply body is ignored.
     */
    public static int voidFile(TSChannel mc,
                               StoredFileInfo file,
                               StreamInfo streamInfo) throws ParserConfigurationException, InterruptedException, SAXException, IOException {

        ResInfo output = new ResInfo(null, "ST", 0);
        Element root = generateCommonCTLRoot1(mc, "C_CSS_VODFile", output);

        TSXMLHelper.addAttrs(root,
                "ID", file.mID,
                "Pathname", String.format("%s%s", file.mPath, file.mName),
                "Speed", 0,
                "Direction", 1,
                "Start", file.mOffset,
                "Duration", 0,
                "IP", streamInfo.mIP,
                "Port", streamInfo.mPort,
                "Token", streamInfo.mToken);

        Element[] roots = new Element[]{root};
        // A null expected OptID inside a non-null array makes parseCommonResponse record the
        // reply's OptID instead of checking it. The array is then discarded.
        String szOptID = null;
        int error = requestCommonResp(roots, (byte) 14, null, new String[]{szOptID}, mc);

        return error;
    }

    /**
     * Requests a token pair from the scheduler and stores IP, Port, UDPPort, Token1 and Token2 in
     * data. Port must parse, or NumberFormatException escapes. UDPPort is optional and becomes 0
     * when missing or not a number.
     */
    public static int requestTokenPair(TSChannel mc, Bundle data) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot1(mc, "C_SCHEDULER_RequestTokenPair", new ResInfo("", "ST", 0));

        Element[] roots = new Element[]{root};
        int error = requestCommonResp(roots, (byte) 5, null, new String[]{"C_SCHEDULER_RequestTokenPair"}, mc);
        if (error == E_OK) {
            data.putString("IP", roots[0].getAttribute("IP"));
            data.putInt("Port", Integer.parseInt(roots[0].getAttribute("Port")));
            try {
                data.putInt("UDPPort", Integer.parseInt(roots[0].getAttribute("UDPPort")));
            } catch (Exception e) {
                data.putInt("UDPPort", 0);
            }

            data.putString("Token1", roots[0].getAttribute("Token1"));
            data.putString("Token2", roots[0].getAttribute("Token2"));
        }

        return error;
    }

    /**
     * Fetches the latest GPS fix for every entry in list, with one OSets Res of type GPS, index 0,
     * per PUID, using opcode 33. Each reply entry updates the matching list item in place. Matched
     * items move to the end in reply order, and unmatched ones stay in front: list [A, B, C] with
     * replies for B then A ends as [C, B, A]. A second reply for the same PUID finds nothing,
     * because the item has already left list, so it is applied once.
     */
    public static int queryLastGPSData(TSChannel mc, ArrayList<GPSDataInfo> list) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCommonCTLRoot1(mc, "C_GS_QueryLastGPSData", new ResInfo(null, "ST", 0));
        Element docRoot = root.getOwnerDocument().getDocumentElement();
        Element OSets = TSXMLHelper.createElement(docRoot, "OSets");
        for (GPSDataInfo gpsi : list) {

            TSXMLHelper.createElement(OSets, "Res",
                    "OType", byte2Short((byte) -55),
                    "OID", gpsi.mPuid,
                    "Type", "GPS",
                    "Idx", 0);
        }

        // roots starts at M rather than at Param. requestCommonResp only uses its owner document,
        // so this does not change the request.
        Element[] roots = new Element[]{docRoot};
        String szOptID = "C_GS_QueryLastGPSData";
        int error = requestCommonResp(roots, (byte) 33, null, new String[]{szOptID}, mc);
        if (error == E_OK) {
            Element res = TSXMLHelper.getFirstChildElement(roots[0]);
            ArrayList<GPSDataInfo> temp = new ArrayList<GPSDataInfo>();
            while (res != null) {
                GPSDataInfo update = initGpsDataInfo(res, list);
                if (update != null) {
                    list.remove(update);
                    temp.add(update);
                }
                res = TSXMLHelper.getNextSibling(res);
            }

            list.addAll(temp);
        }

        return error;
    }

    /**
     * Fetches a thumbnail image from source. The reply's Data attribute is Base64-decoded and
     * wrapped, without copying, into buf[0]. Any decode failure yields E_RESPONSE and leaves
     * buf[0] unchanged.
     */
    public static int requestThumbnail(TSChannel mc,
                                       ResInfo source, ByteBuffer[] buf) throws ParserConfigurationException, InterruptedException, SAXException, IOException {

        Element root = generateCommonCTLRoot1(mc, "C_IV_GetThumbnail", source);

        Element[] roots = new Element[]{root};
        int error = requestCommonResp(roots, (byte) -55, source.mPuid, null, mc);
        if (error == E_OK) {
            try {
                byte[] data = Base64.decode(roots[0].getAttribute("Data"), Base64.DEFAULT);
                buf[0] = ByteBuffer.wrap(data);
            } catch (Exception e) {
                error = E_RESPONSE;
            }
        }

        return error;
    }

    /**
     * Returns the first list item whose mPuid equals the reply's PUID, after overwriting its nine
     * GPS fields from the reply's first child, or null when none match. A missing or malformed
     * numeric attribute throws NumberFormatException out of queryLastGPSData.
     */
    private static GPSDataInfo initGpsDataInfo(Element res, ArrayList<GPSDataInfo> list) {
        String id = res.getAttribute("PUID");
        Element data = TSXMLHelper.getFirstChildElement(res);
        for (GPSDataInfo gpsi : list) {
            if (gpsi.mPuid.equals(id)) {
                gpsi.mLng = Double.parseDouble(data.getAttribute("Longitude"));
                gpsi.mLat = Double.parseDouble(data.getAttribute("Latitude"));
                gpsi.mBearing = Float.parseFloat(data.getAttribute("Bearing"));
                gpsi.mSpeed = Float.parseFloat(data.getAttribute("Speed"));
                gpsi.mAlt = Integer.parseInt(data.getAttribute("Altitude"));
                gpsi.mState = Integer.parseInt(data.getAttribute("State"));
                gpsi.mMaxSpeed = Integer.parseInt(data.getAttribute("MaxSpeed"));
                gpsi.mMinSpeed = Integer.parseInt(data.getAttribute("MinSpeed"));
                gpsi.mUTC = Long.parseLong(data.getAttribute("UTC"));
                return gpsi;
            }
        }

        return null;
    }

    /**
     * 判断是否支持某种扩展功能
     *
     * @param mc
     * @param ExAppName 需要判断的功能名称.
     * @param isSuppExApp 返回值.
     * @return E_OK：操作成功；其它：出错
     */
    public static int isSuppExApp(MC mc, String ExAppName, int[] isSuppExApp) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        Element root = generateCustomRoot("C", "C_CAS_QueryIsSuppExApp");
        TSXMLHelper.createText(TSXMLHelper.createElement(root, "ExAppName"), ExAppName);

        Element[] roots = new Element[]{root};
        int error = requestCustomResp(roots, "C_CAS_QueryIsSuppExApp", mc);
        if (error == E_OK) {
            // The answer is the integer text of the reply's first child element; non-numeric text
            // throws NumberFormatException.
            isSuppExApp[0] = Integer.parseInt(TSXMLHelper.getFirstChildElement(roots[0]).getTextContent());
        }

        return error;
    }

    /**
     * Fills pu from a GET of F_ST_ResDescSets on ST 0, sent with opcode -55 and no PUID. The first
     * reply element gives pu's Name and Desc, and each of its children with a known Type becomes a
     * resource under pu. Resources copy pu.mOnline as it stands at this moment, so set it before
     * calling.
     */
    public static int initPURes(PeerUnit pu, MC mc) throws ParserConfigurationException, InterruptedException, SAXException, IOException {
        ResInfo output = new ResInfo(null, "ST", 0);
        Element root = generateCommonGETRoot(mc, "F_ST_ResDescSets", output);

        Element[] roots = new Element[]{root};
        int error = requestCommonResp(roots, (byte) -55, null, null, mc);
        if (error == E_OK) {
            Element res = TSXMLHelper.getFirstChildElement(roots[0]);
            pu.mName = res.getAttribute("Name");
            pu.mDesc = res.getAttribute("Desc");

            res = TSXMLHelper.getFirstChildElement(res);
            synchronized (pu) {
                while (res != null) {
                    final PeerUnitRes item = element2puRes(res, pu.getPuid(), pu.mOnline);
                    if (item != null) {
                        pu.mID2Children.put(item.id(), item);
                        item.mParent = pu;
                    }
                    res = TSXMLHelper.getNextSibling(res);
                }
            }
        }

        return error;
    }

    /**
     * Sends a GET of F_ST_PUID on ST 0 and stores the reply's Value attribute as pu.mPuid.
     */
    public static int initPUID(PeerUnit pu, MC mc) throws ParserConfigurationException, InterruptedException, SAXException, IOException {

        Element root = generateCommonGETRoot(mc, "F_ST_PUID", new ResInfo("", "ST", 0));

        Element[] roots = new Element[]{root};
        int error = requestCommonResp(roots, (byte) -55, null, null, mc);
        if (error == E_OK) {
            pu.mPuid = roots[0].getAttribute("Value");
        }

        return error;
    }


    /**
     * Serializes the whole document that owns root[0], so any element of it may be passed. Request
     * and reply are logged in full at info level. On success, root[0] is replaced by the reply
     * body, the first child of ComRes. szOptID controls the OptID check: null skips it, {null}
     * records the reply's OptID in slot 0, and {"X"} requires a match or returns -2.
     */
    public static int requestCommonResp(Element[] root, byte opType, String puid, String[] szOptID, TSChannel mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        String xml = TSXMLHelper.node2string(root[0].getOwnerDocument());
        Log.i(MCHelper.class.getSimpleName(), "REQUEST:" + xml);
        String[] req = new String[]{xml};
        int error = mc.requestWithResponse(opType, puid, req);
        if (error == E_OK) {
            Log.i(MCHelper.class.getSimpleName(), "RESPONSE:" + req[0]);
            error = parseCommonResponse(req[0], szOptID, root);
        }

        return error;
    }

    /**
     * Custom counterpart: always opcode 3 with no PUID. On success root[0] becomes the reply's C
     * element, whose OptID must equal expectedOptID unless that is null.
     */
    public static int requestCustomResp(Element[] root, String expectedOptID, TSChannel mc) throws IOException, SAXException, ParserConfigurationException, InterruptedException {
        int error = E_OK;
        String[] xml = new String[]{TSXMLHelper.node2string(root[0].getOwnerDocument())};
        error = mc.requestWithResponse((byte) 3, null, xml);
        if (error == E_OK) {
            error = parseCustomResp(xml[0], expectedOptID, root);
        }
        return error;
    }

    /**
     * Sends the owning document one way and returns only the send status.
     */
    public static int requestNoResp(Element root, byte type, String pu, TSChannel mc) throws IOException, SAXException, ParserConfigurationException, InterruptedException {
        return mc.sendRequestNoResponse(type, pu, TSXMLHelper.node2string(root.getOwnerDocument()));
    }

    /**
     * Builds a file record from one reply element, with the source type fixed to IV. Size, Begin
     * and End parse as long and ResIdx as int, so any one of them missing throws
     * NumberFormatException.
     */
    private static StoredFileInfo createStoredFile(Element elem) {
        StoredFileInfo info = new StoredFileInfo();
        info.mSrcPuid = elem.getAttribute("PUID");
        info.mSrcResType = "IV";
        info.mSrcResIdx = Integer.parseInt(elem.getAttribute("ResIdx"));
        info.mName = elem.getAttribute("Name");
        info.mPath = elem.getAttribute("Path");
        info.mSize = Long.parseLong(elem.getAttribute("Size"));
        info.mBeginUTCSecond = Long.parseLong(elem.getAttribute("Begin"));
        info.mEndUTCSecond = Long.parseLong(elem.getAttribute("End"));
        info.mID = elem.getAttribute("ID");
        info.mReason = elem.getAttribute("Reason");

        return info;
    }

    /**
     * inner picks which field receives the Index attribute. With Index 7, a top-level group gets
     * mIndex 7 and mNodeIndex 0, and an inner one gets mIndex 0 and mNodeIndex 7. queryPUGroupNode
     * then replaces the inner 0 with the parent's index.
     */
    private static PUGroup createPUGroup(Element elem, boolean inner) {
        PUGroup group = new PUGroup();
        group.mName = elem.getAttribute("Name");
        group.mIndex = inner ? 0/*InnerGroup*/ : Integer.parseInt(elem.getAttribute("Index"));
        group.mNodeIndex = inner ? Integer.parseInt(elem.getAttribute("Index")) : 0;
        group.mRefreshInterval = elem.getAttribute("RefreshInterval");
        group.mRefreshTime = elem.getAttribute("RefreshTime");

        return group;
    }

    /**
     * Idx is parsed strictly, so a missing one throws NumberFormatException. Enable counts as true
     * only for the exact string 1.
     */
    private static InputVideo createPUGroupRes(Element elem) {
        InputVideo iv = new InputVideo();
        iv.mName = elem.getAttribute("Name");
        iv.mPuid = elem.getAttribute("PUID");
        iv.mResIdx = Integer.parseInt(elem.getAttribute("Idx"));
        iv.mDesc = elem.getAttribute("Description");
        iv.mEnable = "1".equals(elem.getAttribute("Enable"));

        return iv;
    }


    /**
     * Builds M/C/Res/Param with Type C and the channel's priority and EPID, and returns the Param
     * element so callers can add parameter attributes directly. Callers that must add siblings of
     * C reach M through getOwnerDocument().getDocumentElement().
     */
    public static Element generateCommonCTLRoot1(TSChannel mc, String szOptID,
                                                 ResInfo res) throws ParserConfigurationException {
        Element root = generateCommonRoot("C", mc.getPriority(), mc.getEPID());
        Element Res = TSXMLHelper.createElement(root, "Res", "Type", res.mResType,
                "Idx", res.mResIdx, "OptID", szOptID);
        return TSXMLHelper.createElement(Res, "Param");
    }

    /**
     * GET form: C Type G, returning the Res element itself with no Param child.
     */
    public static Element generateCommonGETRoot(TSChannel mc, String szOptID,
                                                ResInfo res) throws ParserConfigurationException {

        Element root = generateCommonRoot("G", mc.getPriority(), mc.getEPID());
        return TSXMLHelper.createElement(root, "Res", "Type", res.mResType,
                "Idx", res.mResIdx, "OptID", szOptID);
    }

    /**
     * SET form with C Type S, otherwise identical to generateCommonGETRoot.
     */
    public static Element generateCommonSETRoot(TSChannel mc, String szOptID,
                                                ResInfo res) throws ParserConfigurationException {

        Element root = generateCommonRoot("S", mc.getPriority(), mc.getEPID());
        return TSXMLHelper.createElement(root, "Res", "Type", res.mResType,
                "Idx", res.mResIdx, "OptID", szOptID);
    }

    /**
     * With a null parent, createElement starts the document at M Type CusReq. The C element under
     * it is returned, and callers append their body elements to C.
     */
    public static Element generateCustomRoot(String szType, String szOptID) throws ParserConfigurationException {
        Element root = TSXMLHelper.createElement(null, "M", "Type", "CusReq");
        root = TSXMLHelper.createElement(root, "C", "Type", szType,
                "OptID", szOptID);

        return root;
    }

    /**
     * Returns the C element under a new M Type ComReq root, carrying szType, priority and EPID.
     */
    private static Element generateCommonRoot(String szType, int nPrio, String szEpID) throws ParserConfigurationException {
        Element root = TSXMLHelper.createElement(null, "M", "Type", "ComReq");
        root = TSXMLHelper.createElement(root, "C", "Type", szType, "Prio", nPrio, "EPID", szEpID);
        return root;
    }


    /**
     * Checks a custom reply in order: root tag M (else -1), then the OptID on C when one is
     * expected (else -2), then SPError. SPError must parse as an integer (else -1) and is returned
     * when nonzero. ret[0] is set only when every check passes. The finally block logs only a
     * nonzero SPError, because the -1 and -2 returns log on their own and a parse failure leaves
     * error at 0.
     */
    private static int parseCustomResp(String response, String expectedOptID, Element[] ret) throws ParserConfigurationException, SAXException, IOException {
        int error = 0;
        try {
            Element root = TSXMLHelper.parseXML(response);

            Element parent;

            if ("M".equals(root.getTagName())) {
                parent = TSXMLHelper.getFirstChildElement(root);
            } else {
                Log.println(response);
                return -1;
            }

            if (expectedOptID != null && !expectedOptID.equals(parent.getAttribute("OptID"))) {
                //optid different
                Log.println(response);
                return -2;
            }

            error = Integer.parseInt(parent.getAttribute("SPError"));
            if (error != 0) {
                return error;
            }

            ret[0] = parent;


        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (error != 0) {
                Log.println(response);
            }
        }

        return error;
    }

    /**
     * Builds a detached PeerUnit that holds only the PUID, the online flag and the resources
     * parsed from its child elements. The query methods then move those resources into the real
     * tree node.
     */
    private static PeerUnit createPURes(Element elem) {
        PeerUnit pu = new PeerUnit();

        pu.mPuid = elem.getAttribute("PUID");
        String onlineFlag = elem.getAttribute("OnlineFlag");
        pu.mOnline = "1".equals(onlineFlag);

        Element child = TSXMLHelper.getFirstChildElement(elem);
        while (child != null) {
            final PeerUnitRes res = element2puRes(child, pu.getPuid(), pu.mOnline);
            if (res != null) {
                pu.mID2Children.put(res.id(), res);
                res.mParent = pu;
            }
            child = TSXMLHelper.getNextSibling(child);
        }

        return pu;
    }

    /**
     * Maps the Type code to a resource class. Any type not listed returns null, and callers skip
     * it. A bad Idx only prints a stack trace and leaves mResIdx at its default.
     */
    private static PeerUnitRes element2puRes(Element cur, String parentPuid, boolean parentOnline) {
        PeerUnitRes res = null;
        String type = cur.getAttribute("Type");
        if ("IV".equals(type))
            res = new InputVideo();
        else if ("IA".equals(type))
            res = new InputAudio();
        else if ("PTZ".equals(type))
            res = new PTZ();
        else if ("OA".equals(type))
            res = new OutputAudio();
        else if ("SC".equals(type))
            res = new StorageCell();
        else if ("GPS".equals(type))
            res = new GPS();
        else if ("SG".equals(type))
            res = new Storager();

        if (res != null) {
            res.mName = cur.getAttribute("Name");
            try {
                res.mResIdx = Integer.parseInt(cur.getAttribute("Idx"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            res.mDesc = cur.getAttribute("Description");
            res.mEnable = "1".equals(cur.getAttribute("Enable"));
            res.mPuid = parentPuid;
            res.mOnline = parentOnline;//在线状态继承自所属的 PeerUnit
            res.mUsable = "1".equals(cur.getAttribute("Usable"));
        }
        return res;
    }

    /**
     * Reads the PUID from the element's text content, which concatenates all descendant text, and
     * the other fields from attributes. A Latitude or Longitude that fails to parse is skipped
     * silently and keeps its default value.
     */
    private static PeerUnit createPeerUnit(Element elm) {
        PeerUnit unit = new PeerUnit();
        unit.mPuid = elm.getTextContent();
        unit.mName = elm.getAttribute("Name");
        unit.mDesc = elm.getAttribute("Desc");
        unit.mDesc = elm.getAttribute("Description");
        unit.mEnable = "1".equals(elm.getAttribute("Enable"));
        unit.mOnline = "1".equals(elm.getAttribute("OnlineFlag"));
        unit.mImmitted = elm.getAttribute("Immitted");
        unit.mModel = elm.getAttribute("Model");
        unit.mType = elm.getAttribute("Type");
        unit.mManufactureID = elm.getAttribute("ProducerID");

        unit.mHardwareVersion = elm.getAttribute("HardwareVersion");
        unit.mSoftwareVersion = elm.getAttribute("SoftwareVersion");

        try {
            unit.mLatitude = Double.parseDouble(elm.getAttribute("Latitude"));
        } catch (Exception e) {

        }
        try {
            unit.mLongitude = Double.parseDouble(elm.getAttribute("Longitude"));
        } catch (Exception e) {

        }
        unit.mRemark = elm.getAttribute("Remark");
        unit.mDeviceId = elm.getAttribute("DeviceID");

        return unit;
    }


    private static int parseCommonResponse(String response, String[] expectedOptIDs, Element[] ret) throws ParserConfigurationException, SAXException, IOException {
        int error = E_OK;
        try {

            Element root = TSXMLHelper.parseXML(response);
            Element parent;
            if ("M".equals(root.getTagName())) {
                parent = TSXMLHelper.getFirstChildElement(root);
            } else {
                Log.println(response);
                return -1;
            }

            error = Integer.parseInt(parent.getAttribute("SPError"));
            if (error != 0) {
                return error;
            }

            Element ComRes = TSXMLHelper.getFirstChildElement(parent);
            // A nonzero Error on ComRes is the operation's own failure code, returned as is once
            // the envelope-level SPError has passed.
            error = Integer.parseInt(ComRes.getAttribute("Error"));
            if (error != 0) {
                return error;
            }

            if (expectedOptIDs != null) {
                if (expectedOptIDs[0] == null) {
                    expectedOptIDs[0] = ComRes.getAttribute("OptID");
                } else if (!expectedOptIDs[0].equals(ComRes.getAttribute("OptID"))) {
                    // Unlike parseCustomResp, error is set before returning, so the finally block
                    // logs this mismatch too.
                    error = -2;
                    return error;
                }
            }

            parent = TSXMLHelper.getFirstChildElement(ComRes);
            ret[0] = parent;
            error = E_OK;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (error != 0) {
                Log.println(response);
            }
        }

        return error;
    }

    /**
     * Reads a byte as unsigned, the same as b & 0xFF: -55 becomes -55 + 256 = 201, while 0 to 127
     * pass through unchanged.
     */
    private static short byte2Short(byte b) {
        return (short) (b >= 0 ? b : b + 256);
    }


    /**
     * Addresses one resource by PUID, type and index. Its fields are private, but MCHelper reads
     * them and temporarily rewrites mResType directly, which nesting allows.
     */
    public static class ResInfo implements Parcelable {
        private String mPuid;
        private String mResType;
        private int mResIdx;


        public ResInfo(String puid, String type, int idx) {
            mPuid = puid;
            mResType = type;
            mResIdx = idx;
        }

        public ResInfo(PeerUnit pu) {
            mPuid = pu.getPuid();
            mResType = pu.getResType();
            mResIdx = pu.getResIdx();
        }


        /**
         * Reads in exactly the order writeToParcel writes: PUID, type, index. Changing one side
         * without the other corrupts every ResInfo sent through a Parcel.
         */
        private ResInfo(Parcel p) {
            mPuid = p.readString();
            mResType = p.readString();
            mResIdx = p.readInt();
        }

        public String getPuid() {
            return mPuid;
        }

        public String getType() {
            return mResType;
        }

        public int getIdx() {
            return mResIdx;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable needs this factory to rebuild instances through the private Parcel
         * constructor.
         */
        public static final Creator<ResInfo> CREATOR = new Creator<ResInfo>() {

            @Override
            public ResInfo[] newArray(int size) {
                return new ResInfo[size];
            }

            @Override
            public ResInfo createFromParcel(Parcel source) {
                return new ResInfo(source);
            }
        };

        @Override
        public void writeToParcel(Parcel p, int flag) {
            p.writeString(mPuid);
            p.writeString(mResType);
            p.writeInt(mResIdx);
        }
    }

    /**
     * Carries a unit's latest GPS values. queryLastGPSData matches entries by mPuid and overwrites
     * the numeric fields.
     */
    public static class GPSDataInfo implements Parcelable {
        public GPSDataInfo() {
            this(null);
        }

        public GPSDataInfo(Parcel p) {

            // A null Parcel leaves every field at its default, which is how the no-argument
            // constructor builds an empty record.
            if (p != null) {
                mPuid = p.readString();
                // mObj is read with PeerUnit's class loader so the nested Parcelable can be
                // rebuilt. Its position between mPuid and mName must match writeToParcel.
                mObj = p.readParcelable(PeerUnit.class.getClassLoader());

                mName = p.readString();
                mLat = p.readDouble();
                mLng = p.readDouble();
                mBearing = p.readFloat();
                mSpeed = p.readFloat();
                mAlt = p.readInt();
                mState = p.readInt();
                mMaxSpeed = p.readInt();
                mMinSpeed = p.readInt();
                mUTC = p.readLong();
            }
        }

        public PeerUnit mObj;

        public String mPuid;
        public String mName;
        public double mLat;
        public double mLng;
        public float mBearing;
        public float mSpeed;
        public int mAlt;
        public int mState;
        public int mMaxSpeed;
        public int mMinSpeed;
        public long mUTC;

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<GPSDataInfo> CREATOR = new Creator<GPSDataInfo>() {

            @Override
            public GPSDataInfo[] newArray(int size) {
                return new GPSDataInfo[size];
            }

            @Override
            public GPSDataInfo createFromParcel(Parcel source) {
                return new GPSDataInfo(source);
            }
        };

        @Override
        public void writeToParcel(Parcel p, int flag) {

            // The write order must mirror the Parcel constructor field for field.
            p.writeString(mPuid);
            p.writeParcelable(mObj, flag);

            p.writeString(mName);
            p.writeDouble(mLat);
            p.writeDouble(mLng);
            p.writeFloat(mBearing);
            p.writeFloat(mSpeed);
            p.writeInt(mAlt);
            p.writeInt(mState);
            p.writeInt(mMaxSpeed);
            p.writeInt(mMinSpeed);
            p.writeLong(mUTC);
        }

        @Override
        public String toString() {
            // Uses the attached PeerUnit's text and falls back to mName when no unit is attached.
            return mObj != null ? mObj.toString() : mName;
        }

    }


}
