package standin.platform;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Stand-in for the video platform that the SDK logs in to: a server that commands cameras, not to
 * be had here. A plain Java program, on one loopback TCP port:
 *
 * <pre>java -cp target/classes standin.platform.PlatformServer stubs/platform/platform.xml 9000</pre>
 *
 * Users, domain roads, devices (PU) with their resources, groups, recordings, GPS data and a
 * thumbnail come from the data file. Control channels and streams speak the wire format of
 * stubs/native/tschannel.c; Requests answers the XML requests.
 */
public class PlatformServer implements Closeable {
    static final int LOGIN = 1, LOGIN_ACK = 2, REQUEST = 3, RESPONSE = 4, NOTIFY = 5, ADDRES = 6,
            STREAM = 7, STREAM_ACK = 8, FRAME = 9, END = 10, COMMAND = 11, GPS = 12;

    final Element data;
    final File dir;
    private final ServerSocket listener;
    private final Thread acceptor;
    final List<Connection> connections = new CopyOnWriteArrayList<>();
    final Streams streams;
    final Devices devices = new Devices(this);
    /** The PTZ commands received, a line each: PUID, PTZ index, OptID and its parameters. */
    public final List<String> ptzCommands = new CopyOnWriteArrayList<>();
    /** Where logins, requests and streams are logged; nothing is logged while it is null. */
    public volatile PrintStream log;

    public PlatformServer(File dataFile, int port) throws IOException {
        try {
            data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile)
                    .getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
        dir = dataFile.getAbsoluteFile().getParentFile();
        streams = new Streams(this);
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "platform");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Connection connection = new Connection(this, listener.accept());
                connections.add(connection);
                connection.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Pushes a notification to every client logged in. */
    public void notifyClients(String xml) {
        notify("", xml);
    }

    /** Pushes a notification to a user or a registered device; to every client when dst is empty. */
    void notify(String dst, String xml) {
        for (Connection connection : connections) {
            String puid = connection.device == null ? null : connection.device.getAttribute("PUID");
            if (dst.isEmpty() ? connection.user != null : dst.equals(connection.user) || dst.equals(puid))
                connection.send(NOTIFY, 0, 0, xml);
        }
    }

    /** How many audio frames calls took in. */
    public int callFramesTakenIn() {
        return streams.callFrames.get();
    }

    /** Stops listening and drops every connection. */
    @Override
    public void close() throws IOException {
        listener.close();
        // the port takes connections until the accepting thread has left accept()
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Connection connection : connections)
            connection.close();
    }

    void log(String line) {
        PrintStream out = log;
        if (out != null)
            out.println(line);
    }

    /** The children of parent named name. */
    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName()))
                list.add((Element) n);
        }
        return list;
    }

    /** The first child of parent named name whose attribute has this value; null if none. */
    static Element child(Element parent, String name, String attribute, String value) {
        for (Element e : children(parent, name)) {
            if (value.equals(e.getAttribute(attribute)))
                return e;
        }
        return null;
    }

    Element pu(String puid) {
        return child(data, "PU", "PUID", puid);
    }

    /** The resource Type/Idx of a device; null if it has none such. */
    static Element resource(Element pu, String type, String idx) {
        for (Element res : children(pu, "Res")) {
            if (type.equals(res.getAttribute("Type")) && idx.equals(res.getAttribute("Idx")))
                return res;
        }
        return null;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: PlatformServer DATA.xml PORT");
            System.exit(2);
        }
        PlatformServer server = new PlatformServer(new File(args[0]), Integer.parseInt(args[1]));
        server.log = System.out;
        System.out.println("platform stand-in listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port());
        Thread.currentThread().join();
    }
}
