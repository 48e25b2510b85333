/*
 * Starts a talk and a call to a camera's output resource and checks that the microphone path works
 * end to end. Robolectric's AudioRecord shadow is fed a synthetic tone at real-time pace. A Player
 * steps each bundle until the test leaves its try block. The talk is checked through its
 * ResultReceiver and through the render state of the audio that comes back; the call is checked by
 * the frames the platform counts.
 */
package com.melraro.va;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import testsupport.Player;
import testsupport.RealTime;
import testsupport.Session;

/** Talk and call to a camera's speaker: the microphone is captured, encoded and sent. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private static final String GATE = "151000000000000001";
    private Session session;
    /**
     * The receiver has no handler, so onReceiveResult runs on whichever thread sends the result;
     * the list is synchronized for that reason.
     */
    private final List<Integer> results = Collections.synchronizedList(new ArrayList<>());
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            results.add(resultCode);
        }
    };

    @Before
    public void login() throws Exception {
        session = new Session();
        // the microphone hears a 300 Hz tone, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so that the sine carries on unbroken from one buffer to
            // the next.
            private long sample;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // This is 8 kHz audio with an amplitude of 8000: each sample advances the 300 Hz
                // phase by 2π·300/8000.
                for (int i = 0; i < size; i++, sample++)
                    audio[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * sample / 8000));
                try {
                    // At 8000 samples a second, 8 samples last one millisecond, so a read of 1600
                    // samples sleeps 200 ms and the capture keeps real-time pace.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that the capturing thread can still see it
                    // and stop.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void logout() throws Exception {
        // The source is static in the shadow, so it is cleared before the next test runs.
        ShadowAudioRecord.clearSource();
        session.close();
    }

    @Test
    public void talkSendsTheMicrophoneAndReceivesWhatComesBack() throws Exception {
        // The receiver gets the talk's result codes; ERROR_SUCCESS among them means the talk was
        // set up.
        VAHelper.VABundle talk = VAHelper.startTalk(session.context, GATE, VAHelper.RES_OA, 0, receiver, session.mc);
        VAHelper.enableAudio(talk, 1);
        try (Player player = new Player(talk)) {
            assertTrue(RealTime.waitFor(() -> results.contains(VAHelper.ERROR_SUCCESS), 5000));
            // the platform sends the talk back a second later: the first frame back starts rendering
            assertTrue(RealTime.waitFor(() -> VAHelper.getState(talk) == VAHelper.STEP_KEY_REND_BEGIN, 5000));
        }
    }

    @Test
    public void aCallSendsTheMicrophone() throws Exception {
        // A call takes no receiver, so success is measured on the platform side instead.
        VAHelper.VABundle call = VAHelper.startCall(session.context, GATE, VAHelper.RES_OA, 0, session.mc);
        VAHelper.enableAudio(call, 1);
        try (Player player = new Player(call)) {
            // At least ten captured frames must reach the platform within 5 s.
            assertTrue(RealTime.waitFor(() -> session.platform.callFramesTakenIn() >= 10, 5000));
        }
    }
}
