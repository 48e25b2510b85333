package testsupport;

import com.melraro.channel.MPU;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A phone's camera for an MPU: the H.264 clip of the platform stand-in's data, cut into access
 * units (each up to its slice) as an encoder gives them, written at 10 frames a second.
 */
public final class Camera implements Closeable {
    private final Thread thread;

    public Camera(MPU mpu) throws IOException {
        List<byte[]> units = accessUnits(Files.readAllBytes(new File("stubs/platform/clip.h264").toPath()));
        thread = new Thread(() -> {
            try {
                for (int i = 0; ; i++) {
                    byte[] unit = units.get(i % units.size());
                    mpu.writeVideoFrame(1, unit, 0, unit.length, 0, 0, i * 100);
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the channel or the camera closed
            }
        }, "camera");
        thread.start();
    }

    private static List<byte[]> accessUnits(byte[] d) {
        List<byte[]> units = new ArrayList<>();
        int start = 0;
        for (int i = 0; i + 3 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && ((d[i + 3] & 31) == 1 || (d[i + 3] & 31) == 5)) {
                int end = i + 3;
                while (end + 3 < d.length && !(d[end] == 0 && d[end + 1] == 0 && d[end + 2] == 0 && d[end + 3] == 1)
                        && !(d[end] == 0 && d[end + 1] == 0 && d[end + 2] == 1))
                    end++;
                end = end + 3 < d.length ? end : d.length;
                units.add(Arrays.copyOfRange(d, start, end));
                start = i = end;
            }
        }
        return units;
    }

    @Override
    public void close() {
        thread.interrupt();
    }
}
