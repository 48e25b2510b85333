package standin.platform;

import static standin.platform.PlatformServer.ADDRES;
import static standin.platform.PlatformServer.COMMAND;
import static standin.platform.PlatformServer.FRAME;
import static standin.platform.PlatformServer.GPS;
import static standin.platform.PlatformServer.LOGIN_ACK;
import static standin.platform.PlatformServer.NOTIFY;
import static standin.platform.PlatformServer.children;
import static standin.platform.PlatformServer.md5;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

/**
 * The devices that register with the platform stand-in through a channel of their own (MPU): a PU
 * of the data file, online while its channel lasts, with the resources it declares. The platform
 * asks it for video, audio, GPS and key frames as clients watch it; its frames go to those
 * clients, its GPS becomes its last GPS, its notifications go to whom they name.
 */
class Devices {
    /** What the platform asks of a device (a command's a). */
    static final int START_VIDEO = 1, START_AUDIO = 2, START_READ_AUDIO = 3, KEY_FRAME = 4, QUALITY = 5, START_GPS = 6;
    /** Codec (1: H.264), bitrate (kbit/s) and frame rate of a device's video streams 0 and 1. */
    private static final String[] PROFILES = {"1 512 15", "1 256 10"};

    private final PlatformServer server;
    private final Map<String, Connection> online = new ConcurrentHashMap<>();
    private final Map<String, List<Connection>> viewers = new ConcurrentHashMap<>();
    private final Map<String, Integer> runningStreams = new ConcurrentHashMap<>();
    private final Map<String, int[]> sizes = new ConcurrentHashMap<>();

    Devices(PlatformServer server) {
        this.server = server;
    }

    /** The channel of a registered device; null if it is not online. */
    Connection get(String puid) {
        return online.get(puid);
    }

    /**
     * Registers a device: PUID, hex MD5 of its password, producer, device id, model, software
     * version, and how often it registered before. Its resources are those it declares now.
     */
    boolean register(Connection c, String[] f) {
        synchronized (server.data) {
            Element pu = server.pu(f[0]);
            if (pu == null || !md5(pu.getAttribute("Password")).equals(f[1])) {
                server.log("device refused: " + f[0]);
                c.send(LOGIN_ACK, 1, 0, "");
                return false;
            }
            for (Element res : children(pu, "Res"))
                pu.removeChild(res);
            pu.setAttribute("OnlineFlag", "1");
            pu.setAttribute("ProducerID", f[2]);
            pu.setAttribute("DeviceID", f[3]);
            pu.setAttribute("Model", f[4]);
            pu.setAttribute("SoftwareVersion", f[5]);
            c.device = pu;
        }
        Connection before = online.put(f[0], c);
        if (before != null)
            before.close();
        c.send(LOGIN_ACK, 0, 0, "1\n0\n0\n\n");
        server.log("device online: " + f[0] + ", registered " + f[6] + " times before");
        server.notifyClients("<Notify Type=\"PUOnline\" PUID=\"" + f[0] + "\"/>");
        return true;
    }

    void offline(Connection c) {
        String puid = c.device.getAttribute("PUID");
        if (!online.remove(puid, c))
            return;
        synchronized (server.data) {
            c.device.setAttribute("OnlineFlag", "0");
        }
        server.log("device offline: " + puid);
        server.notifyClients("<Notify Type=\"PUOffline\" PUID=\"" + puid + "\"/>");
    }

    /** What a device's channel sends besides requests. */
    void receive(Connection c, Connection.Msg m) {
        Element pu = c.device;
        if (pu == null)
            return;
        String[] f = m.text().split("\n", -1);
        switch (m.kind) {
            case ADDRES:
                synchronized (server.data) {
                    if ("ST".equals(f[0])) {
                        pu.setAttribute("Name", f[1]);
                        pu.setAttribute("Description", f[2]);
                    } else {
                        Element res = pu.getOwnerDocument().createElement("Res");
                        res.setAttribute("Type", f[0]);
                        res.setAttribute("Idx", String.valueOf(children(pu, "Res").stream()
                                .filter(r -> f[0].equals(r.getAttribute("Type"))).count()));
                        res.setAttribute("Name", f[1]);
                        res.setAttribute("Description", f[2]);
                        res.setAttribute("Enable", "1");
                        res.setAttribute("Usable", "1");
                        pu.appendChild(res);
                    }
                }
                if ("GPS".equals(f[0]))
                    c.send(COMMAND, START_GPS, 0, "");
                break;
            case FRAME:
                relay(pu.getAttribute("PUID"), m);
                break;
            case GPS: {
                String[] v = f[0].split(" ");
                synchronized (server.data) {
                    List<Element> last = children(pu, "GPS");
                    Element gps = last.isEmpty() ? (Element) pu.appendChild(pu.getOwnerDocument().createElement("GPS")) : last.get(0);
                    String max = gps.getAttribute("MaxSpeed");
                    gps.setAttribute("Latitude", v[0]);
                    gps.setAttribute("Longitude", v[1]);
                    gps.setAttribute("Altitude", String.valueOf((int) Double.parseDouble(v[2])));
                    gps.setAttribute("Speed", v[3]);
                    gps.setAttribute("Bearing", v[4]);
                    gps.setAttribute("State", "0".equals(v[5]) ? "0" : "1");
                    gps.setAttribute("MaxSpeed", String.valueOf(Math.max(max.isEmpty() ? 0 : Integer.parseInt(max),
                            (int) Double.parseDouble(v[3]))));
                    gps.setAttribute("MinSpeed", "0");
                    gps.setAttribute("UTC", String.valueOf(System.currentTimeMillis() / 1000));
                }
                break;
            }
            case NOTIFY:
                server.notify(f[0], m.text().substring(f[0].length() + 1));
                break;
        }
    }

    /** A client watches a device's IV or IA: the device is asked to send, and its frames relayed. */
    Streams.Job watch(Connection device, String type, int stream) {
        String puid = device.device.getAttribute("PUID");
        return c -> {
            List<Connection> list = viewers.computeIfAbsent(puid + "/" + type, k -> new CopyOnWriteArrayList<>());
            boolean first = list.isEmpty();
            list.add(c);
            try {
                if ("IA".equals(type) && first) {
                    device.send(COMMAND, START_AUDIO, 0, "1");
                } else if ("IV".equals(type)) {
                    Integer running = runningStreams.put(puid, stream);
                    String profile = PROFILES[Math.min(stream, PROFILES.length - 1)];
                    if (first)
                        device.send(COMMAND, START_VIDEO, 0, profile);
                    else if (running != stream)
                        device.send(COMMAND, QUALITY, 0, profile);
                    device.send(COMMAND, KEY_FRAME, 0, "0");
                }
                for (;;)
                    c.read();
            } finally {
                list.remove(c);
            }
        };
    }

    /** A device's frame to its viewers; a video frame's head gets the size of the last SPS. */
    private void relay(String puid, Connection.Msg m) {
        boolean video = (m.a & 0xFF) == Streams.VIDEO;
        List<Connection> list = viewers.get(puid + (video ? "/IV" : "/IA"));
        if (list == null || list.isEmpty())
            return;
        if (video) {
            int[] size = Streams.spsSizeIn(m.data, 40);
            if (size != null)
                sizes.put(puid, size);
            size = sizes.get(puid);
            if (size != null)
                ByteBuffer.wrap(m.data).order(ByteOrder.LITTLE_ENDIAN).putShort(12, (short) size[0]).putShort(14, (short) size[1]);
        }
        for (Connection viewer : list)
            viewer.send(FRAME, m.a, m.b, m.data, 0, m.data.length);
    }

    /** A client talks or calls to a device: the device is asked to read the client's audio. */
    Streams.Job talkTo(Connection device) {
        return c -> {
            BlockingQueue<Connection> joined = new ArrayBlockingQueue<>(1);
            String token = server.streams.token(d -> {
                joined.add(d);
                for (;;)
                    d.read();
            });
            device.send(COMMAND, START_READ_AUDIO, 0, device.localAddress() + "\n" + server.port() + "\n" + token);
            Connection talk = joined.poll(5, TimeUnit.SECONDS);
            try {
                for (;;) {
                    Connection.Msg m = c.read();
                    if (talk != null && m.kind == FRAME && m.data.length > 0)
                        talk.send(FRAME, m.a, m.b, m.data, 0, m.data.length);
                }
            } finally {
                if (talk != null)
                    talk.close();
            }
        };
    }

    /** C_IV_StartKeyFrame: the devices being watched are asked for a key frame. */
    void requestKeyFrames() {
        for (Map.Entry<String, List<Connection>> watched : viewers.entrySet()) {
            Connection device = online.get(watched.getKey().split("/")[0]);
            if (device != null && watched.getKey().endsWith("/IV") && !watched.getValue().isEmpty())
                device.send(COMMAND, KEY_FRAME, 0, "1");
        }
    }
}
