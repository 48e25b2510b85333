/*
 * Queries one day of a camera's recordings through the session's channel, then plays the third
 * file from a one-second offset with a Player stepping the bundle on its own thread. Once the key
 * frame is in, it pauses for longer than the playback left, checks nothing ended, and then resumes
 * at eight times the speed; the stepping must end with E_END. The progress reports, gathered on
 * the listener's thread, are checked only after the Player has closed.
 */
package com.melraro.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melraro.channel.DTC;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Player;
import testsupport.RealTime;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class StoredFilePlaybackTest {
    private Session session;

    @Before
    public void login() throws Exception {
        session = new Session();
    }

    @After
    public void logout() throws Exception {
        session.close();
    }

    @Test
    public void findsTodaysRecordingsAndPlaysOneFromItsOffsetToItsEndWithPauseAndSpeed() throws Exception {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Local midnight in UTC seconds; the milliseconds are not cleared, but the division by
        // 1000 drops them.
        long day = midnight.getTimeInMillis() / 1000;
        List<StoredFileInfo> files = new ArrayList<>();
        // The query covers one day, [day, day + 86400), with desc set. A return of 0 is success,
        // and the files are added to the list.
        assertEquals(0, MCHelper.queryInStorageCell(session.mc, new MCHelper.ResInfo("151000000000000001", "IV", 0),
                day, day + 86400, true, files));
        assertEquals(3, files.size());
        // The third entry begins at 12:00:10 and lasts 4 s, so a one-second offset leaves three
        // seconds to play.
        StoredFileInfo file = files.get(2);
        assertEquals(day + 12 * 3600 + 10, file.mBeginUTCSecond);
        assertEquals(file.mBeginUTCSecond + 4, file.mEndUTCSecond);

        // The offset is counted in seconds from the file's begin, so playback starts at
        // mBeginUTCSecond + 1.
        file.mOffset = 1;
        VAHelper.VABundle bundle = VAHelper.start(session.context, new TSSurfaceView(session.context), file, session.mc, null);
        // The listener runs on the playback thread while the test reads the list here, so access
        // is synchronized.
        List<long[]> progress = Collections.synchronizedList(new ArrayList<>());
        VAHelper.setOnProgressChangedListener(bundle,
                (offset, current, total, fromUser) -> progress.add(new long[]{offset, current, total}));
        // Closing the Player interrupts and joins its thread, and that thread then stops the
        // bundle.
        try (Player player = new Player(bundle)) {
            assertTrue(RealTime.waitFor(() -> VAHelper.getState(bundle) == VAHelper.STEP_KEY_FRAME_GOTTEN, 5000));
            VAHelper.pause(bundle);
            // the three seconds left would have been played by now
            Thread.sleep(4000);
            assertFalse(player.ended());
            // what came meanwhile plays on at eight times the speed: in well under its three seconds
            VAHelper.setSpeed(bundle, 8);
            VAHelper.resume(bundle);
            // At 8x the three seconds left take about 0.375 s, well inside the 2000 ms wait.
            assertTrue(RealTime.waitFor(player::ended, 2000));
            assertEquals(DTC.E_END, player.result());
        }
        assertFalse(progress.isEmpty());
        for (long[] p : progress) {
            // Every report carries the start the playback began from (begin + 1), a current time
            // strictly inside the file, and a total of 4, which is end minus begin.
            assertEquals(file.mBeginUTCSecond + 1, p[0]);
            assertTrue(p[1] > file.mBeginUTCSecond + 1 && p[1] < file.mEndUTCSecond);
            assertEquals(4, p[2]);
        }
    }
}
