/*
 * Drives the UHF module's calls under Robolectric: a synchronous EPC read, looper-driven
 * asynchronous reads, power settings and closing the reader. Each test puts the tags in range into
 * the "uhf.tags" system property as comma-separated hex EPCs before reading. The asynchronous
 * calls post their reads on the main looper, so nothing is read until the test idles it. The
 * reader singleton's manager is opened before every test.
 */
package com.ixdarix.etuoke.uniplugin_uhf6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.handheld.uhfr.UHFRManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Uhf6UnitModuleTest {
    /**
     * JUnit makes a new instance for each test, so the module and the list of callback payloads
     * start fresh every time.
     */
    private final Uhf6UnitModule module = new Uhf6UnitModule();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void openReader() {
        // Opened again before every test, so a test that closed the reader leaves a live manager
        // for the next one.
        UHFRUntil.getInstance().initManager();
    }

    @After
    public void clearTags() {
        // Clearing the property leaves the next test with no tag in range unless it sets one.
        System.clearProperty("uhf.tags");
    }

    /** Runs the reads that the module posted on this (the JS) thread's looper. */
    private void letReadsRun() {
        // 600 ms of looper time lets the reads posted so far run; the counting test needs more
        // time for all its reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void getSyncRFIDGivesTheHexEpcOfATagInRange() {
        System.setProperty("uhf.tags", "e2801160600002040e3c1a4b");
        // The tag is given in lower case and comes back as upper-case hex.
        assertEquals("E2801160600002040E3C1A4B", module.getSyncRFID());
    }

    @Test
    public void getSyncRFIDGivesEmptyTextWithNoTagInRange() {
        // With no tag in range, the answer is empty text, not null.
        assertEquals("", module.getSyncRFID());
    }

    @Test
    public void asyncCountReportsEachTagOnceAfterThreeReads() {
        // AA01 appears twice in the same read, yet it must be reported only once.
        System.setProperty("uhf.tags", "AA01,BB02,AA01");
        module.asyncCount(results::add);
        letReadsRun();
        // After the first 600 ms no callback has come, so counting reports only after its later
        // reads.
        assertTrue(results.isEmpty());
        // The later reads see a new tag, and the final count is the union of the tags from every
        // read: AA01, BB02 and CC03 give 3.
        System.setProperty("uhf.tags", "CC03");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(1, results.size());
        JSONObject data = (JSONObject) results.get(0);
        assertEquals(3, data.getIntValue("num"));
        Object[] epcs = (Object[]) data.get("datas");
        // The order of the EPCs is not relied upon, so they are sorted before comparing.
        Arrays.sort(epcs);
        assertArrayEquals(new Object[]{"AA01", "BB02", "CC03"}, epcs);
    }

    @Test
    public void asyncRfidsCallsBackEvenWithNoTag() {
        // No tag property is set, yet the callback still arrives, with num 0 and an empty array.
        module.asyncRfids(results::add);
        letReadsRun();

        JSONObject data = (JSONObject) results.get(0);
        assertEquals(0, data.getIntValue("num"));
        assertEquals(0, ((Object[]) data.get("datas")).length);
    }

    @Test
    public void aNullCallbackStartsNoRead() {
        System.setProperty("uhf.tags", "AA01");
        module.asyncRfids(null);
        module.asyncCount(null);
        // A tag is set, so an empty inventory from the manager is taken as the sign that neither
        // null-callback call started a read.
        assertTrue(UHFRUntil.getInstance().manager.tagInventoryRealTime().isEmpty());
    }

    @Test
    public void setPowerIsTakenOnlyWithinTheReadersRange() {
        assertTrue(module.setPower(20, 25));
        // The reader reports its power as text with the read value first and the write value
        // second.
        assertEquals("读功率：20 写功率：25", UHFRUntil.getInstance().getPower());

        // One above MAX_POWER is refused, and the power set before stays unchanged.
        assertFalse(module.setPower(20, UHFRManager.MAX_POWER + 1));
        assertEquals("读功率：20 写功率：25", UHFRUntil.getInstance().getPower());
    }

    @Test
    public void helloWorldAnswers() {
        assertEquals("helloword", module.helloWorld());
    }

    @Test
    public void closeReleasesTheReaderAndTheNextCallOpensItAgain() {
        // The old manager is kept so that, after close, its null power shows it was released.
        UHFRManager released = UHFRUntil.getInstance().manager;
        module.close();
        assertNull(released.getPower());

        // A second close must not fail; the read and power calls after it reopen the reader by
        // themselves.
        module.close();
        System.setProperty("uhf.tags", "CC03");
        assertEquals("CC03", module.getSyncRFID());
        assertTrue(module.setPower(10, 10));
    }
}
