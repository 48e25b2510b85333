package standin.platform;

import static standin.platform.PlatformServer.children;
import static standin.platform.PlatformServer.resource;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Answers the XML requests of the SDK from the platform's data. A custom request (M Type="CusReq")
 * is answered with its C element carrying SPError; a common one (M Type="ComReq") with C/SPError
 * and, below it, Res/Error and the result. A request that names what the data does not hold gets
 * a non-zero code.
 */
class Requests {
    /** SPError: the platform has no such device, group or domain road. */
    static final int NO_OBJECT = 11;
    /** Error: the device has no such resource. */
    static final int NO_RESOURCE = 12;
    /** SPError or Error: the OptID is not one the platform serves. */
    static final int UNKNOWN_OPTID = 13;
    /** Error: the device is offline. */
    static final int OFFLINE = 14;

    /** Common requests that the platform answers itself, with no device named. */
    private static final List<String> PLATFORM_OPTIDS = Arrays.asList(
            "C_GS_QueryLastGPSData", "C_SCHEDULER_RequestTokenPair", "C_CSS_VODFile");

    /** The answer to a request for dst (a device; empty: the platform or OSets name it). */
    static String answer(Connection from, String dst, String xml) {
        synchronized (from.server.data) {
            return answerHeld(from, dst, xml);
        }
    }

    private static String answerHeld(Connection from, String dst, String xml) {
        Element m;
        try {
            m = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            from.server.log("unreadable request: " + xml);
            return null;
        }
        Element c = first(m);
        if ("CusReq".equals(m.getAttribute("Type")))
            return custom(from.server, c);
        return common(from, m, c, dst);
    }

    private static String custom(PlatformServer server, Element c) {
        String optId = c.getAttribute("OptID");
        server.log("request " + optId);
        Element data = server.data;
        Element query = first(c);
        StringBuilder body = new StringBuilder();
        int error = 0;
        switch (optId) {
            case "C_CAS_QueryDomainRoad":
                body.append(tag("DomainRoadSets", null, false, "SystemName", data.getAttribute("SystemName"),
                        "SystemDescription", data.getAttribute("SystemDescription")));
                for (Element road : children(data, "DomainRoad"))
                    body.append(tag("DomainRoad", road, true));
                body.append("</DomainRoadSets>");
                break;
            case "C_CAS_QueryPUIDSets": {
                String road = query.getAttribute("DomainRoad");
                if (!road.isEmpty() && PlatformServer.child(data, "DomainRoad", "Name", road) == null) {
                    error = NO_OBJECT;
                    break;
                }
                List<Element> pus = new ArrayList<>();
                for (Element pu : children(data, "PU")) {
                    if (road.equals(pu.getAttribute("DomainRoad")))
                        pus.add(pu);
                }
                body.append("<PUIDSets>");
                for (Element pu : slice(pus, query))
                    body.append(tag("PUID", pu, false)).append(esc(pu.getAttribute("PUID"))).append("</PUID>");
                body.append("</PUIDSets>");
                break;
            }
            case "C_CAS_QueryOnePU": {
                Element pu = server.pu(query.getTextContent());
                if (pu == null) {
                    error = NO_OBJECT;
                    break;
                }
                body.append(tag("PU", pu, false)).append(tag("Res", null, true, "Type", "ST",
                        "Name", pu.getAttribute("Name"), "Description", pu.getAttribute("Description"),
                        "Enable", pu.getAttribute("Enable"), "Remark", pu.getAttribute("Remark")));
                resources(body, pu);
                body.append("</PU>");
                break;
            }
            case "C_CAS_QueryPUIDRes":
                for (Element puid : children(c, "PUID")) {
                    Element pu = server.pu(puid.getTextContent());
                    if (pu == null) {
                        error = NO_OBJECT;
                        break;
                    }
                    body.append(tag("PU", null, false, "PUID", pu.getAttribute("PUID"),
                            "OnlineFlag", pu.getAttribute("OnlineFlag")));
                    resources(body, pu);
                    body.append("</PU>");
                }
                break;
            case "C_CAS_QueryPUGroupInfo":
                for (Element group : children(data, "Group"))
                    body.append(tag("Group", group, true));
                break;
            case "C_CAS_QueryPUGroupNode":
            case "C_CAS_QueryPUGroupResource": {
                Element node = groupNode(data, query);
                if (node == null) {
                    error = NO_OBJECT;
                    break;
                }
                String kind = optId.endsWith("Node") ? "Node" : "Res";
                for (Element child : slice(children(node, kind), query))
                    body.append(tag(kind, child, true));
                break;
            }
            case "C_IV_StartKeyFrame":
                server.devices.requestKeyFrames();
                break;
            case "C_CAS_QueryIsSuppExApp": {
                boolean supported = PlatformServer.child(data, "ExApp", "Name", query.getTextContent()) != null;
                body.append("<Result>").append(supported ? 1 : 0).append("</Result>");
                break;
            }
            default:
                error = UNKNOWN_OPTID;
                break;
        }
        return "<M Type=\"CusRsp\">" + tag("C", null, false, "OptID", optId, "SPError", error)
                + (error == 0 ? body : "") + "</C></M>";
    }

    private static String common(Connection from, Element m, Element c, String dst) {
        PlatformServer server = from.server;
        Element res = first(c);
        String optId = res.getAttribute("OptID");
        Element param = first(res);
        Element oset = null;
        for (Element osets : children(m, "OSets"))
            oset = first(osets);
        String puid = !dst.isEmpty() ? dst : oset != null ? oset.getAttribute("OID")
                : from.pu != null ? from.pu.getAttribute("PUID") : "";
        Element pu = server.pu(puid);
        server.log("request " + optId + (puid.isEmpty() ? "" : " to " + puid));

        if (optId.startsWith("C_PTZ_")) {
            StringBuilder line = new StringBuilder(puid + " PTZ " + res.getAttribute("Idx") + " " + optId);
            NamedNodeMap attrs = param.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
                line.append(' ').append(attrs.item(i).getNodeName()).append('=').append(attrs.item(i).getNodeValue());
            server.ptzCommands.add(line.toString());
            server.log(line.toString());
            return null;
        }

        StringBuilder body = new StringBuilder();
        int spError = 0, error = 0;
        Element wanted = oset != null ? oset : res;
        Streams streams = server.streams;
        if (pu == null && !PLATFORM_OPTIDS.contains(optId)) {
            spError = NO_OBJECT;
        } else {
            switch (optId) {
                case "F_ST_ResDescSets":
                    body.append("<Param>").append(tag("ST", null, false, "Name", pu.getAttribute("Name"),
                            "Desc", pu.getAttribute("Description")));
                    resources(body, pu);
                    body.append("</ST></Param>");
                    break;
                case "F_ST_PUID":
                    body.append(tag("Param", null, true, "Value", puid));
                    break;
                case "C_GS_QueryLastGPSData":
                    body.append("<Param>");
                    for (Element osets : children(m, "OSets")) {
                        for (Element gpsRes : children(osets, "Res")) {
                            Element device = server.pu(gpsRes.getAttribute("OID"));
                            if (device == null)
                                spError = NO_OBJECT;
                            for (Element gps : device == null ? new ArrayList<Element>() : children(device, "GPS"))
                                body.append(tag("GPS", null, false, "PUID", gpsRes.getAttribute("OID")))
                                        .append(tag("Data", gps, true)).append("</GPS>");
                        }
                    }
                    body.append("</Param>");
                    break;
                case "C_IV_GetThumbnail":
                    if (resource(pu, "IV", res.getAttribute("Idx")) == null) {
                        error = NO_RESOURCE;
                        break;
                    }
                    try {
                        byte[] jpeg = Files.readAllBytes(server.dir.toPath().resolve(server.data.getAttribute("Thumbnail")));
                        body.append(tag("Param", null, true, "Data", Base64.getEncoder().encodeToString(jpeg)));
                    } catch (IOException e) {
                        error = NO_RESOURCE;
                    }
                    break;
                case "C_SCHEDULER_StartStream":
                case "C_RES_StartStream_PullMode":
                case "C_SCHEDULER_StartCall":
                case "C_OA_StartCall_PullMode":
                case "C_SCHEDULER_StartTalk":
                case "C_OA_StartTalk_PullMode": {
                    String type = wanted.getAttribute("Type");
                    Connection device = server.devices.get(puid);
                    boolean audioIn = optId.contains("Call") || optId.contains("Talk");
                    Streams.Job job = device != null ? (audioIn ? server.devices.talkTo(device)
                            : server.devices.watch(device, type, res.getAttribute("Stream").isEmpty() ? 0
                            : Integer.parseInt(res.getAttribute("Stream"))))
                            : optId.contains("Call") ? streams.call() : optId.contains("Talk") ? streams.talk() : streams.live(type);
                    if (resource(pu, type, wanted.getAttribute("Idx")) == null || job == null)
                        error = NO_RESOURCE;
                    else if (!"1".equals(pu.getAttribute("OnlineFlag")))
                        error = OFFLINE;
                    else
                        body.append(tag("Param", null, true, "IP", from.localAddress(), "Port", server.port(),
                                "Token", streams.token(job)));
                    break;
                }
                case "C_SCHEDULER_RequestTokenPair": {
                    String[] tokens = streams.pair();
                    body.append(tag("Param", null, true, "IP", from.localAddress(), "Port", server.port(),
                            "UDPPort", 0, "Token1", tokens[0], "Token2", tokens[1]));
                    break;
                }
                case "C_CSS_VODFile": {
                    Streams.Pair pair = streams.pairOf(param.getAttribute("Token"));
                    String[] id = param.getAttribute("ID").split("_");
                    Element device = id.length == 5 ? server.pu(id[0]) : null;
                    if (pair == null || device == null) {
                        spError = NO_OBJECT;
                        break;
                    }
                    long begin = Long.parseLong(id[3]), end = Long.parseLong(id[4]);
                    error = NO_RESOURCE;
                    for (Recording file : recordings(device, id[1], id[2], begin, end)) {
                        if (file.id().equals(param.getAttribute("ID"))) {
                            pair.recording = streams.recording(begin, end, Long.parseLong(param.getAttribute("Start")));
                            error = 0;
                        }
                    }
                    break;
                }
                case "C_CSS_QueryStorageFiles": {
                    List<Element> files = new ArrayList<>();
                    for (Recording file : recordings(pu, wanted.getAttribute("Type"), wanted.getAttribute("Idx"),
                            Long.parseLong(param.getAttribute("Begin")), Long.parseLong(param.getAttribute("End"))))
                        files.add(file.element(m.getOwnerDocument(), streams.clipBytes / Math.max(1, streams.clipSeconds())));
                    body.append("<Param>");
                    for (Element file : slice(files, param))
                        body.append(tag("File", file, true));
                    body.append("</Param>");
                    break;
                }
                default:
                    error = UNKNOWN_OPTID;
                    break;
            }
        }
        return "<M Type=\"ComRsp\">" + tag("C", null, false, "SPError", spError)
                + tag("Res", null, false, "Type", res.getAttribute("Type"), "Idx", res.getAttribute("Idx"),
                "OptID", optId, "Error", error)
                + (spError == 0 && error == 0 ? body : "") + "</Res></C></M>";
    }

    /** A recording on a given day: the data gives its times of day, the same every day. */
    static final class Recording {
        final Element pu, data;
        final long begin, end;

        Recording(Element pu, Element data, long begin, long end) {
            this.pu = pu;
            this.data = data;
            this.begin = begin;
            this.end = end;
        }

        String id() {
            return String.join("_", pu.getAttribute("PUID"), data.getAttribute("Type"), data.getAttribute("Idx"),
                    String.valueOf(begin), String.valueOf(end));
        }

        /** The File element that C_CSS_QueryStorageFiles lists. */
        Element element(Document doc, long bytesPerSecond) {
            Element file = doc.createElement("File");
            file.setAttribute("PUID", pu.getAttribute("PUID"));
            file.setAttribute("ResIdx", data.getAttribute("Idx"));
            file.setAttribute("Name", DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                    .format(Instant.ofEpochSecond(begin).atZone(ZoneId.systemDefault())) + ".mp4");
            file.setAttribute("Path", "/record/" + pu.getAttribute("PUID") + "/");
            file.setAttribute("Size", String.valueOf((end - begin) * bytesPerSecond));
            file.setAttribute("Begin", String.valueOf(begin));
            file.setAttribute("End", String.valueOf(end));
            file.setAttribute("ID", id());
            file.setAttribute("Reason", data.getAttribute("Reason"));
            return file;
        }
    }

    /** The recordings of a resource that overlap from..to (UTC seconds), in time order. */
    private static List<Recording> recordings(Element pu, String type, String idx, long from, long to) {
        ZoneId zone = ZoneId.systemDefault();
        List<Recording> files = new ArrayList<>();
        LocalDate last = Instant.ofEpochSecond(to).atZone(zone).toLocalDate();
        for (LocalDate day = Instant.ofEpochSecond(from).atZone(zone).toLocalDate().minusDays(1);
             !day.isAfter(last); day = day.plusDays(1)) {
            for (Element data : children(pu, "Recording")) {
                if (!type.equals(data.getAttribute("Type")) || !idx.equals(data.getAttribute("Idx")))
                    continue;
                long begin = day.atTime(LocalTime.parse(data.getAttribute("Begin"))).atZone(zone).toEpochSecond();
                long end = day.atTime(LocalTime.parse(data.getAttribute("End"))).atZone(zone).toEpochSecond();
                if (begin < to && end > from)
                    files.add(new Recording(pu, data, begin, end));
            }
        }
        files.sort((a, b) -> Long.compare(a.begin, b.begin));
        return files;
    }

    /** The group (Index) or its node (NodeIndex, any depth) that a PUGroup query names. */
    private static Element groupNode(Element data, Element query) {
        Element group = PlatformServer.child(data, "Group", "Index", query.getAttribute("Index"));
        String nodeIndex = query.getAttribute("NodeIndex");
        if (group == null || "0".equals(nodeIndex))
            return group;
        NodeList nodes = group.getElementsByTagName("Node");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodeIndex.equals(((Element) nodes.item(i)).getAttribute("Index")))
                return (Element) nodes.item(i);
        }
        return null;
    }

    /** The entries from the query's Offset, at most its Count. */
    private static List<Element> slice(List<Element> all, Element query) {
        long from = Math.min(Long.parseLong(query.getAttribute("Offset")), all.size());
        long to = Math.min(from + Long.parseLong(query.getAttribute("Count")), all.size());
        return all.subList((int) from, (int) to);
    }

    private static void resources(StringBuilder body, Element pu) {
        for (Element res : children(pu, "Res"))
            body.append(tag("Res", res, true));
    }

    static Element first(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                return (Element) n;
        }
        return null;
    }

    /** An element's start tag: the attributes of src (but a password), then the pairs. */
    static String tag(String name, Element src, boolean empty, Object... pairs) {
        StringBuilder tag = new StringBuilder("<").append(name);
        NamedNodeMap attrs = src == null ? null : src.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            if (!"Password".equals(attrs.item(i).getNodeName()))
                attr(tag, attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (int i = 0; i + 1 < pairs.length; i += 2)
            attr(tag, pairs[i], pairs[i + 1]);
        return tag.append(empty ? "/>" : ">").toString();
    }

    private static void attr(StringBuilder tag, Object name, Object value) {
        tag.append(' ').append(name).append("=\"").append(esc(String.valueOf(value))).append('"');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
