package standin.platform;

import static standin.platform.PlatformServer.END;
import static standin.platform.PlatformServer.FRAME;
import static standin.platform.PlatformServer.STREAM_ACK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The streams of the platform stand-in. A request hands out a token; the stream connection that
 * presents it is served once: live video (the data's H.264 clip looped at its frame rate), live
 * audio (its IMA ADPCM blocks looped at 8000 Hz), a recording (the clip from the Start offset,
 * time-stamped from the file's begin, then the end of the stream), talk (audio echoed back a
 * second later) or a call (audio taken in). Frames carry the storage heads that DTC and VAHelper read, little-endian:
 * video 40 bytes (UTC seconds, timestamp ms, width at 12, height at 14), audio 12 bytes (UTC
 * seconds, timestamp ms, 1: ADPCM).
 */
class Streams {
    static final int VIDEO = 1, AUDIO = 2;

    interface Job {
        void serve(Connection c) throws IOException, InterruptedException;
    }

    /** A VOD: the control token names the file (C_CSS_VODFile), the stream token plays it. */
    static final class Pair {
        volatile Job recording;
    }

    private final Map<String, Job> tokens = new ConcurrentHashMap<>();
    private final Map<String, Pair> pairs = new ConcurrentHashMap<>();
    private final List<byte[]> clip = new ArrayList<>();
    private final List<Boolean> keys = new ArrayList<>();
    final int width, height, rate, clipBytes;
    private final byte[] audio;
    private final int audioBlock;
    /** Audio frames that calls took in. */
    final AtomicInteger callFrames = new AtomicInteger();

    private final PlatformServer server;

    Streams(PlatformServer server) throws IOException {
        this.server = server;
        byte[] h264 = Files.readAllBytes(server.dir.toPath().resolve(server.data.getAttribute("Clip")));
        clipBytes = h264.length;
        rate = Integer.parseInt(server.data.getAttribute("ClipRate"));
        int[] size = splitAccessUnits(h264);
        width = size[0];
        height = size[1];
        audio = Files.readAllBytes(server.dir.toPath().resolve(server.data.getAttribute("Audio")));
        audioBlock = Integer.parseInt(server.data.getAttribute("AudioBlock"));
    }

    /** How long the clip lasts, in seconds. */
    int clipSeconds() {
        return clip.size() / rate;
    }

    String token(Job job) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, job);
        return token;
    }

    /** Two tokens: the first for C_CSS_VODFile, the second for the stream. */
    String[] pair() {
        Pair pair = new Pair();
        String first = UUID.randomUUID().toString();
        pairs.put(first, pair);
        return new String[]{first, token(c -> {
            if (pair.recording != null)
                pair.recording.serve(c);
        })};
    }

    Pair pairOf(String token) {
        return token == null ? null : pairs.remove(token);
    }

    /** Serves the job of a token, once; a token it did not hand out is refused. */
    void serve(Connection c, String token) throws IOException, InterruptedException {
        Job job = tokens.remove(token);
        c.send(STREAM_ACK, job == null ? 1 : 0, 0, "");
        if (job == null) {
            server.log("stream refused: " + token);
            return;
        }
        server.log("stream begins: " + token);
        try {
            job.serve(c);
        } finally {
            server.log("stream ends: " + token);
        }
    }

    Job live(String type) {
        if ("IV".equals(type))
            return c -> video(c, 0, Long.MAX_VALUE, -1);
        if ("IA".equals(type))
            return this::liveAudio;
        return null;
    }

    /** The clip's frames from..to (in frames), paced at its rate; fileBegin < 0: live. */
    private void video(Connection c, long from, long to, long fileBegin) throws InterruptedException {
        long start = System.nanoTime();
        for (long i = from; i < to; i++) {
            long millis = i * 1000 / rate;
            long utc = fileBegin < 0 ? System.currentTimeMillis() / 1000 : fileBegin + millis / 1000;
            byte[] au = clip.get((int) (i % clip.size()));
            ByteBuffer frame = ByteBuffer.allocate(40 + au.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(0, (int) utc).putInt(4, (int) millis)
                    .putShort(12, (short) width).putShort(14, (short) height);
            System.arraycopy(au, 0, frame.array(), 40, au.length);
            boolean key = keys.get((int) (i % clip.size()));
            if (!c.send(FRAME, VIDEO | (key ? 1 << 8 : 0), (int) (i - from), frame.array(), 0, frame.capacity()))
                return;
            pace(start, i - from + 1, 1000000000L / rate);
        }
        c.send(END, 0, 0, "");
    }

    private void liveAudio(Connection c) throws InterruptedException {
        long start = System.nanoTime(), blockNanos = (1 + (audioBlock - 4) * 2) * 1000000000L / 8000;
        for (long i = 0; ; i++) {
            ByteBuffer frame = ByteBuffer.allocate(12 + audioBlock).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(0, (int) (System.currentTimeMillis() / 1000)).putInt(4, (int) (i * blockNanos / 1000000))
                    .put(8, (byte) 1);
            System.arraycopy(audio, (int) (i % (audio.length / audioBlock)) * audioBlock, frame.array(), 12, audioBlock);
            if (!c.send(FRAME, AUDIO, (int) i, frame.array(), 0, frame.capacity()))
                return;
            pace(start, i + 1, blockNanos);
        }
    }

    private static void pace(long start, long done, long nanosEach) throws InterruptedException {
        long wait = start + done * nanosEach - System.nanoTime();
        if (wait > 0)
            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
    }

    /** A recording of the clip, UTC begin..end seconds, played from offset seconds in. */
    Job recording(long begin, long end, long offset) {
        return c -> video(c, offset * rate, (end - begin) * rate, begin);
    }

    /** Talk: the audio that comes is sent back a second later, as a far end would answer. */
    Job talk() {
        return c -> {
            ScheduledExecutorService echo = Executors.newSingleThreadScheduledExecutor();
            try {
                for (;;) {
                    Connection.Msg m = c.read();
                    if (m.kind == FRAME && m.data.length > 0)
                        echo.schedule(() -> c.send(FRAME, m.a, m.b, m.data, 0, m.data.length), 1, TimeUnit.SECONDS);
                }
            } finally {
                echo.shutdownNow();
            }
        };
    }

    /** A call: the audio that comes is taken in. */
    Job call() {
        return c -> {
            for (;;) {
                Connection.Msg m = c.read();
                if (m.kind == FRAME && m.data.length > 0)
                    callFrames.incrementAndGet();
            }
        };
    }

    /** Splits Annex B H.264 into access units (each up to its slice); returns the SPS's size. */
    private int[] splitAccessUnits(byte[] d) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                starts.add(i > 0 && d[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        }
        starts.add(d.length);
        int unitStart = starts.get(0);
        boolean key = false;
        for (int k = 0; k + 1 < starts.size(); k++) {
            int header = starts.get(k) + (d[starts.get(k) + 2] == 1 ? 3 : 4), type = d[header] & 31;
            key |= type == 5;
            if (type == 1 || type == 5) {
                clip.add(Arrays.copyOfRange(d, unitStart, starts.get(k + 1)));
                keys.add(key);
                unitStart = starts.get(k + 1);
                key = false;
            }
        }
        return spsSizeIn(d, 0);
    }

    /** Width and height from the first SPS in d, looked for from an offset on; null if none. */
    static int[] spsSizeIn(byte[] d, int from) {
        for (int i = from; i + 3 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 31) == 7) {
                int end = i + 4;
                while (end + 2 < d.length && !(d[end] == 0 && d[end + 1] == 0 && d[end + 2] == 1))
                    end++;
                return spsSize(Arrays.copyOfRange(d, i + 4, end + 2 < d.length ? end : d.length));
            }
        }
        return null;
    }

    /** Width and height from an SPS (after its NAL header). */
    private static int[] spsSize(byte[] sps) {
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        for (int i = 0; i < sps.length; i++) {
            if (!(i >= 2 && sps[i] == 3 && sps[i - 1] == 0 && sps[i - 2] == 0))
                rbsp.write(sps[i]);
        }
        Bits b = new Bits(rbsp.toByteArray());
        int profile = b.u(8);
        b.u(16);
        b.ue();
        if (Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
            if (b.ue() == 3)
                b.u(1);
            b.ue();
            b.ue();
            b.u(1);
            if (b.u(1) == 1)
                throw new IllegalArgumentException("an SPS with scaling matrices");
        }
        b.ue();
        int pocType = b.ue();
        if (pocType == 0) {
            b.ue();
        } else if (pocType == 1) {
            b.u(1);
            b.ue();
            b.ue();
            for (int n = b.ue(); n > 0; n--)
                b.ue();
        }
        b.ue();
        b.u(1);
        int widthMbs = b.ue() + 1, heightMaps = b.ue() + 1, frameMbsOnly = b.u(1);
        if (frameMbsOnly == 0)
            b.u(1);
        b.u(1);
        int left = 0, right = 0, top = 0, bottom = 0;
        if (b.u(1) == 1) {
            left = b.ue();
            right = b.ue();
            top = b.ue();
            bottom = b.ue();
        }
        return new int[]{widthMbs * 16 - 2 * (left + right),
                (2 - frameMbsOnly) * (heightMaps * 16 - 2 * (top + bottom))};
    }

    /** Reads bits, and Exp-Golomb codes, most significant first. */
    private static final class Bits {
        private final byte[] data;
        private int pos;

        Bits(byte[] data) {
            this.data = data;
        }

        int u(int n) {
            int v = 0;
            for (; n > 0; n--, pos++)
                v = v << 1 | (data[pos >> 3] >> (7 - (pos & 7)) & 1);
            return v;
        }

        /** An unsigned Exp-Golomb code; a signed one is read the same way. */
        int ue() {
            int zeros = 0;
            while (u(1) == 0)
                zeros++;
            return (1 << zeros) - 1 + u(zeros);
        }
    }
}
