/*
 * Checks the Log wrapper's routing between android.util.Log and its printer P. With DEBUG on,
 * calls go to Android's log under the caller's tag. With DEBUG off, only levels at
 * PERMANENT_PRIORITY or above go to P, formatted as LEVEL:tag, a tab, then the message. P, DEBUG
 * and PERMANENT_PRIORITY are static and changed by the tests, so restore() sets them back after
 * every test.
 */
package com.melraro.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Printer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * Saved before any test replaces it, so restore() can put the default printer back.
     */
    private final Printer defaultPrinter = Log.P;
    private final List<String> printed = new ArrayList<>();

    @After
    public void restore() {
        Log.P = defaultPrinter;
        Log.DEBUG = false;
        Log.PERMANENT_PRIORITY = android.util.Log.WARN;
    }

    @Test
    public void debugGoesToAndroidLogUnderTheCallersTag() {
        Log.DEBUG = true;
        Log.P = printed::add;
        Log.d("VAHelper", "state changed");

        // With DEBUG on, P receives nothing; the message goes to Android's log at DEBUG under
        // "VAHelper".
        assertTrue(printed.isEmpty());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("VAHelper").get(0);
        assertEquals(android.util.Log.DEBUG, item.type);
        assertEquals("state changed", item.msg);
    }

    @Test
    public void withoutDebugOnlyLevelsFromThePermanentPriorityReachP() {
        Log.P = printed::add;
        Log.v("T", "v");
        Log.d("T", "d");
        Log.i("T", "i");
        Log.w("T", "w");
        Log.e("T", "e");
        Log.wtf("T", "f");

        assertEquals(java.util.Arrays.asList("WARN:T\tw", "ERROR:T\te", "WTF:T\tf"), printed);
        // Nothing goes to Android's log under the caller's tag when DEBUG is off.
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
    }

    @Test
    public void theDefaultPrinterWritesToAndroidLogAtInfoUnderMcLog() {
        Log.e("MC", "broken");
        // The default P writes every line at INFO under Log.TAG, so an error keeps its level only
        // in the text.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(Log.TAG).get(0);
        assertEquals(android.util.Log.INFO, item.type);
        assertEquals("ERROR:MC\tbroken", item.msg);
    }
}
