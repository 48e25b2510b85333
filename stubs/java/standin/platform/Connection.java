package standin.platform;

import static standin.platform.PlatformServer.LOGIN;
import static standin.platform.PlatformServer.LOGIN_ACK;
import static standin.platform.PlatformServer.REQUEST;
import static standin.platform.PlatformServer.RESPONSE;
import static standin.platform.PlatformServer.STREAM;
import static standin.platform.PlatformServer.md5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

/**
 * One TCP connection to the platform stand-in: a client's control channel, or a stream. A message
 * is u32 length of the rest, u8 kind, u32 a, u32 b, then its payload, all big-endian.
 */
class Connection extends Thread {
    private static final AtomicInteger sessions = new AtomicInteger();

    final PlatformServer server;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /** Who logged in on this control channel: a user, or a device logged in directly. */
    volatile String user;
    /** The device that answers requests without a target: the one logged in directly. */
    volatile Element pu;
    /** The device that this channel is (MPU), registered with the platform. */
    volatile Element device;

    static final class Msg {
        int kind, a, b;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    Connection(PlatformServer server, Socket socket) throws IOException {
        super("platform-connection");
        setDaemon(true);
        this.server = server;
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    Msg read() throws IOException {
        int length = in.readInt();
        Msg m = new Msg();
        m.kind = in.readUnsignedByte();
        m.a = in.readInt();
        m.b = in.readInt();
        m.data = new byte[length - 9];
        in.readFully(m.data);
        return m;
    }

    /** Sends a message; false (and the connection closed) when the peer is gone. */
    synchronized boolean send(int kind, int a, int b, byte[] data, int offset, int length) {
        try {
            out.writeInt(9 + length);
            out.writeByte(kind);
            out.writeInt(a);
            out.writeInt(b);
            out.write(data, offset, length);
            out.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    boolean send(int kind, int a, int b, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return send(kind, a, b, data, 0, data.length);
    }

    /** This machine's address as the peer reached it. */
    String localAddress() {
        return socket.getLocalAddress().getHostAddress();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void run() {
        try {
            Msg first = read();
            if (first.kind == LOGIN && login(first)) {
                for (;;)
                    serve(read());
            } else if (first.kind == STREAM) {
                server.streams.serve(this, first.text());
            } else {
                // refused: what the peer sent on is read, so that the refusal is not lost to a reset
                socket.shutdownOutput();
                socket.setSoTimeout(2000);
                while (in.read() >= 0)
                    continue;
            }
        } catch (IOException | InterruptedException e) {
            // the peer is gone, or the platform stops
        } finally {
            close();
            server.connections.remove(this);
            if (user != null)
                server.log("logout: " + user);
            if (device != null)
                server.devices.offline(this);
        }
    }

    /**
     * A client logs in as a user of the data file, or directly to a device with its PUID and
     * password; the fields are user, hex MD5 of the password, EPID and client type. A device
     * registers (a = 1) with its PUID and password too.
     */
    private boolean login(Msg m) {
        String[] f = m.text().split("\n", -1);
        if (m.a == 1)
            return server.devices.register(this, f);
        Element account = PlatformServer.child(server.data, "User", "Name", f[0]);
        Element device = server.pu(f[0]);
        String epid = f.length > 2 ? f[2] : "";
        if (account != null && md5(account.getAttribute("Password")).equals(f[1])) {
            send(LOGIN_ACK, 0, 0, "1\n" + account.getAttribute("Priority") + "\n"
                    + account.getAttribute("Index") + "\nCU" + sessions.incrementAndGet() + "\n" + epid);
        } else if (device != null && md5(device.getAttribute("Password")).equals(f[1])) {
            pu = device;
            send(LOGIN_ACK, 0, 0, "0\n0\n0\n\n" + epid);
        } else {
            server.log("login refused: " + f[0]);
            send(LOGIN_ACK, 1, 0, "");
            return false;
        }
        user = f[0];
        server.log("login: " + user);
        return true;
    }

    private void serve(Msg m) {
        if (m.kind != REQUEST) {
            server.devices.receive(this, m);
            return;
        }
        String text = m.text();
        int nl = text.indexOf('\n');
        String answer = Requests.answer(this, text.substring(0, nl), text.substring(nl + 1));
        if (m.a != 0 && answer != null)
            send(RESPONSE, m.a, 0, answer);
    }
}
