/*
 * Plays live video and audio from the local platform through VAHelper and checks what depends on
 * them: key frame and size, the software decoder fallback, render-view scaling, MP4 recording,
 * JPEG snaps and the decoded audio samples. Lower down it uses DTC directly to check token refusal
 * and a too-small frame buffer. Each test logs in through a new Session, and the default shared
 * preferences are cleared afterwards so a decoder-crashed mark does not carry over. Files are
 * written to a temporary folder, which JUnit removes after each test.
 */
package com.melraro.va;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;

import com.melraro.channel.DTC;
import com.melraro.client.MCHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import testsupport.Player;
import testsupport.RealTime;
import testsupport.Session;

/** Live video and audio from the platform stand-in through VAHelper, and what rests on them. */
@RunWith(RobolectricTestRunner.class)
public class LivePlaybackTest {
    /**
     * The platform unit whose IV and IA resources are played.
     */
    private static final String GATE = "151000000000000001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Session session;

    @Before
    public void login() throws Exception {
        session = new Session();
    }

    @After
    public void logout() throws Exception {
        // Cleared before the session closes, so KEY_DECODER_CRASHED set by one test is gone for
        // the next.
        PreferenceManager.getDefaultSharedPreferences(session.context).edit().clear().commit();
        session.close();
    }

    private VAHelper.VABundle liveVideo(TSRenderView view) {
        // A default StreamParam leaves the stream id unset.
        return VAHelper.start(session.context, view, GATE, VAHelper.RES_IV, 0, session.mc, new StreamParam());
    }

    private static boolean keyFrameGotten(VAHelper.VABundle bundle) {
        return VAHelper.getState(bundle) == VAHelper.STEP_KEY_FRAME_GOTTEN;
    }

    /** Plays the bundle to its key frame, snaps it there, and gives the picture, decoded from its JPEG. */
    private Bitmap snapAtTheKeyFrame(VAHelper.VABundle bundle) throws InterruptedException {
        File snap = new File(folder.getRoot(), "snap.jpg");
        try (Player player = new Player(bundle)) {
            assertTrue(RealTime.waitFor(() -> keyFrameGotten(bundle), 5000));
            VAHelper.postSnap(bundle, snap.getPath());
            // The snap is written asynchronously, so the test waits for the file before the player
            // stops.
            assertTrue(RealTime.waitFor(snap::exists, 5000));
        }
        // Decoded after the player has closed, since the file is complete once it exists.
        return BitmapFactory.decodeFile(snap.getPath());
    }

    @Test
    public void liveVideoReachesItsKeyFrameWithTheClipsSize() throws Exception {
        TSSurfaceView view = new TSSurfaceView(session.context);
        VAHelper.VABundle bundle = liveVideo(view);
        try (Player player = new Player(bundle)) {
            assertTrue(RealTime.waitFor(() -> keyFrameGotten(bundle), 5000));
            int[] size = new int[2];
            assertEquals(0, bundle.getVideoSize(size));
            assertArrayEquals(new int[]{320, 240}, size);
        }
        // Closing the player brings the bundle back to STEP_BEGIN.
        assertEquals(VAHelper.STEP_BEGIN, VAHelper.getState(bundle));
    }

    @Test
    public void theSoftwareDecoderTakesOverWhenTheDecoderIsMarkedCrashed() throws Exception {
        // With the crashed mark set, VAHelper does not offer MediaCodec, and the picture still
        // comes out 320 × 240.
        PreferenceManager.getDefaultSharedPreferences(session.context).edit()
                .putBoolean(VAHelper.KEY_DECODER_CRASHED, true).commit();
        VAHelper.VABundle bundle = liveVideo(new TSSurfaceView(session.context));
        assertTrue(!VAHelper.isMediaCodecAvailable(bundle));
        // the picture of the clip, decoded, as a JPEG
        Bitmap picture = snapAtTheKeyFrame(bundle);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
    }

    @Test
    public void theSoftwareDecoderTakesOverWhenTheDecoderFailsToConfigure() throws Exception {
        // The registered decoder throws when configured, so playback can only succeed through the
        // software decoder.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("no decoder for this format");
                    }
                }));
        assertEquals(320, snapAtTheKeyFrame(liveVideo(new TSSurfaceView(session.context))).getWidth());
    }

    @Test
    public void aScaleModeOtherThanFitOrFillMeasuresAsTheWindow() {
        for (TSRenderView render : new TSRenderView[]{new TSSurfaceView(session.context), new TSTextureView(session.context)}) {
            render.setVideoSize(320, 240);
            // Mode 0 is neither fit nor fill, so the view measures as the whole 640 × 640 window
            // instead of keeping 4:3, which would give 480.
            render.setScallMode((byte) 0);
            View view = (View) render;
            view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            assertEquals(640, view.getMeasuredHeight());
        }
    }

    @Test
    public void aTextureViewRendersAndTakesANewScaleMode() throws Exception {
        TSTextureView view = new TSTextureView(session.context);
        VAHelper.VABundle bundle = liveVideo(view);
        try (Player player = new Player(bundle)) {
            assertTrue(RealTime.waitFor(() -> keyFrameGotten(bundle), 5000));
            VAHelper.postNewScallMode(bundle, VAHelper.SCALE_MODE_FILL_WINDOW);
            // The new scale mode is applied to the texture view while it plays.
            assertEquals(VAHelper.SCALE_MODE_FILL_WINDOW, view.getScallMode());
        }
    }

    @Test
    public void recordsTheCamerasVideoAndAudioInAnMp4AndSnapsAJpeg() throws Exception {
        VAHelper.VABundle video = liveVideo(new TSSurfaceView(session.context));
        VAHelper.VABundle audio = VAHelper.start(session.context, new Speaker(), GATE, VAHelper.RES_IA, 0, session.mc, null);
        File mp4 = new File(folder.getRoot(), "record.mp4"), snap = new File(folder.getRoot(), "snap.jpg");
        try (Player videoPlayer = new Player(video); Player audioPlayer = new Player(audio)) {
            assertTrue(RealTime.waitFor(() -> keyFrameGotten(video), 5000));
            assertEquals(0, VAHelper.startRecord(video, mp4.getPath()));
            VAHelper.postSnap(video, snap.getPath());
            // 2.5 seconds of video and audio go into the file.
            Thread.sleep(2500);
            // the audio stops first: the recording goes on until the video's owner stops it
            audioPlayer.close();
            VAHelper.stopRecord(video);
        }
        String boxes = new String(Files.readAllBytes(mp4.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets; bytes 4 to
        // 8 hold the type of the first box.
        assertEquals("ftyp", boxes.substring(4, 8));
        // An avc1 and an mp4a sample entry show that both the video and the audio track were
        // written.
        assertTrue(boxes.contains("avc1"));
        assertTrue(boxes.contains("mp4a"));
        byte[] jpeg = Files.readAllBytes(snap.toPath());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
    }

    /** The caller's audio track, which keeps what is played. */
    static class Speaker extends AudioTrack {
        /**
         * A 1 MiB buffer of little-endian 16-bit samples, so getShort(2 × i) reads sample i.
         */
        final ByteBuffer played = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);

        Speaker() {
            // 8000 Hz, mono, 16-bit PCM, streamed.
            super(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    4096, AudioTrack.MODE_STREAM);
        }

        @Override
        public synchronized int write(short[] audio, int offset, int size) {
            // Once the buffer is full, samples are dropped, but the full size is still returned,
            // so the caller sees every write succeed.
            for (int i = 0; i < size && played.remaining() >= 2; i++)
                played.putShort(audio[offset + i]);
            return size;
        }

        /** How often the sound crossed zero in the first samples played. */
        synchronized int zeroCrossings(int samples) {
            int crossings = 0;
            for (int i = 1; i < samples; i++) {
                // A crossing is counted wherever two neighbouring samples differ in sign; for
                // example, samples 3 and -2 count as one.
                if ((played.getShort(2 * i - 2) < 0) != (played.getShort(2 * i) < 0))
                    crossings++;
            }
            return crossings;
        }

        synchronized int samples() {
            // Two bytes per sample.
            return played.position() / 2;
        }
    }

    @Test
    public void liveAudioIsDecodedIntoTheCallersTrack() throws Exception {
        Speaker speaker = new Speaker();
        VAHelper.VABundle bundle = VAHelper.start(session.context, speaker, GATE, VAHelper.RES_IA, 0, session.mc, null);
        try (Player player = new Player(bundle)) {
            // 4000 samples is half a second at 8000 Hz.
            assertTrue(RealTime.waitFor(() -> speaker.samples() >= 4000, 5000));
        }
        // the platform's 440 Hz tone: 880 crossings a second
        int crossings = speaker.zeroCrossings(4000);
        // Half a second of the tone gives 440 crossings; the window of 420 to 460 allows for the
        // tone's phase at the start.
        assertTrue("crossings: " + crossings, crossings > 420 && crossings < 460);
    }

    @Test
    public void aTokenThePlatformDidNotGiveIsRefused() throws Exception {
        DTC dtc = new DTC();
        assertEquals(DTC.E_OK, dtc.create("127.0.0.1", session.platform.port(), "no-such-token", "", "", ""));
        int[] status = new int[1];
        // create returns at once; the status is polled until it is no longer WOULDBLOCK, and -4005
        // is the expected refusal.
        assertTrue(RealTime.waitFor(() -> (status[0] = dtc.getConnectStatus()) != DTC.E_WOULDBLOCK, 5000));
        assertEquals(-4005, status[0]);
        dtc.close();
    }

    @Test
    public void aFrameLargerThanTheBufferIsReportedAndKept() throws Exception {
        MCHelper.StreamInfo info = new MCHelper.StreamInfo();
        // startStream hands out the address, port and token that the DTC connects with.
        assertEquals(0, MCHelper.startStream(session.mc, new MCHelper.ResInfo(GATE, "IV", 0), info));
        DTC dtc = new DTC();
        assertEquals(DTC.E_OK, dtc.create(info.mIP, info.mPort, info.mToken, "", "", ""));
        DTC.FrameInfo frame = new DTC.FrameInfo();
        ByteBuffer small = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        int[] result = new int[1];
        // A 64-byte buffer is too small, so the call returns E_FRAMEBUF_LEN and fills frame with
        // the frame's type and the length it needs.
        assertTrue(RealTime.waitFor(() -> (result[0] = dtc.recvFrame(small, frame)) != DTC.E_WOULDBLOCK, 5000));
        assertEquals(DTC.E_FRAMEBUF_LEN, result[0]);
        assertEquals(DTC.FrameInfo.FRAME_TYPE_VIDEO, frame.mFrameType);
        int length = frame.mFrameLen;
        assertTrue(length > 64);

        // Twice the reported length is room enough; the same frame is received again, still 320
        // wide and a key frame, so it was kept rather than dropped.
        ByteBuffer large = ByteBuffer.allocate(2 * length).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(DTC.E_OK, dtc.recvFrame(large, frame));
        assertEquals(length, frame.mFrameLen);
        assertEquals(320, frame.mVideoWidth);
        assertEquals(1, frame.mKeyFrame);
        dtc.close();
    }
}
