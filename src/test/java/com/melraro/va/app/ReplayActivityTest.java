/*
 * Drives the replay screen under Robolectric, opened by an intent that names the gate camera as
 * its source. The Replay subclass overrides the background hooks: each query records its begin,
 * can be held on a latch, and uses the channel in static fields shared with the tests. Because
 * that state is static, close() resets it after each test, after first tearing down the surface
 * and the activity. The tests cover markers on the timeline, playing through files, which file is
 * current, empty, failed and overlapping queries, hour mode, the speed limits, the date picker and
 * rotation.
 */
package com.melraro.va.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.view.TimeLineView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.SAXException;

import testsupport.RealTime;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ReplayActivityTest {
    private static final String GATE = "151000000000000001";

    /** A caller's replay screen: its hooks query and play through the channel, or only note the query. */
    public static class Replay extends ReplayActivity {
        /**
         * With no channel, a query returns 0 and leaves the list empty, which the screen treats as
         * a day with no recordings.
         */
        static MC channel;
        /**
         * The hook runs on a background thread while tests poll this list, so access is
         * synchronized.
         */
        static final List<Long> queried = Collections.synchronizedList(new ArrayList<>());
        /** While set, a query waits on it, as one on a slow network does. */
        static CountDownLatch held;

        @Override
        protected int onBackgroundQuery(MCHelper.ResInfo source, long begin, long end, boolean desc,
                                        List<StoredFileInfo> files)
                throws InterruptedException, ParserConfigurationException, SAXException, IOException {
            // The begin is recorded before any wait, so that a test can see a held query has
            // started.
            queried.add(begin);
            if (held != null)
                held.await();
            return channel == null ? 0 : MCHelper.queryInStorageCell(channel, source, begin, end, desc, files);
        }

        @Override
        protected VAHelper.VABundle onBackgrondStartRend(Context context, TSRenderView view, StoredFileInfo sfi) {
            return VAHelper.start(context, view, sfi, channel, null);
        }
    }

    private Session session;
    private ActivityController<? extends ReplayActivity> controller;

    /**
     * The surface is destroyed first, as a window's removal would do, so that rendering lets go of
     * it before the activity is paused and destroyed.
     */
    @After
    public void close() throws Exception {
        if (controller != null) {
            // the window goes, and with it the surface, as on a device
            SurfaceView surface = controller.get().findViewById(R.id.history_video_render_view);
            // The callbacks are copied because one may unregister itself while this loop runs.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
                callback.surfaceDestroyed(surface.getHolder());
            controller.pause().stop().destroy();
        }
        // The static hook state is reset so that nothing carries over into the next test.
        Replay.channel = null;
        Replay.queried.clear();
        Replay.held = null;
        if (session != null)
            session.close();
    }

    /**
     * setup() runs the activity through create, start and resume. The controller is kept so that
     * close() can tear the activity down.
     */
    private <T extends ReplayActivity> T open(Class<T> screen) throws InterruptedException {
        Intent intent = new Intent();
        intent.putExtra(ReplayActivity.EXTRA_SOURCE, new MCHelper.ResInfo(GATE, "IV", 0));
        intent.putExtra(ReplayActivity.EXTRA_SOURCE_NAME, "Gate camera");
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        controller = opened;
        return opened.get();
    }

    private static String text(ReplayActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The day's time in UTC seconds; leftover milliseconds are dropped by the division.
     */
    private static long today(int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        return c.getTimeInMillis() / 1000;
    }

    /** Whether the timeline shows a marker (my_blue) where this time of day lies. */
    private static boolean marked(TimeLineView line, int secondOfDay) {
        Bitmap picture = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(picture));
        // The marker's column is the left offset plus the seconds divided by seconds per pixel.
        // For example, at 60 s a pixel, 08:15 (29700 s) lies 495 px to the right of that offset.
        int x = line.getLeftOffset() + (int) (secondOfDay / line.getSecondsPerPixel());
        // The pixel is sampled 5 px above the vertical middle, where a marker is drawn.
        return picture.getPixel(x, line.getHeight() / 2 - 5) == line.getResources().getColor(R.color.my_blue);
    }

    @Test
    public void opensOnTheDaysRecordingsAndPlaysTheOneUnderTheCursor() throws Exception {
        session = new Session();
        Replay.channel = session.mc;
        Replay screen = open(Replay.class);
        assertEquals("Gate camera", screen.getTitle().toString());
        assertTrue(RealTime.waitFor(() -> session.log().contains("stream begins"), 10000));

        // Opening issues exactly one query, for today's midnight.
        assertEquals(Arrays.asList(today(0, 0, 0)), Replay.queried);
        TimeLineView line = screen.findViewById(R.id.time_line);
        // 08:15 falls inside a recording and 10:00 does not.
        assertTrue(marked(line, 8 * 3600 + 900));
        assertTrue(!marked(line, 10 * 3600));
        // laid out lower in its parent, it draws the same
        line.layout(line.getLeft(), 30, line.getRight(), 30 + line.getHeight());
        assertTrue(marked(line, 8 * 3600 + 900));
        // the file under 12:00, from its offset; the time shown follows the playback
        assertTrue(session.log().contains("request C_CSS_VODFile"));
        // The shown time follows playback from the file under the cursor, within its first ten
        // seconds after 12:00.
        assertTrue(RealTime.waitFor(() -> text(screen, R.id.time_displayer).startsWith("12:00:0"), 10000));
        // then the next file, and the end of the day's files
        assertTrue(RealTime.waitFor(() -> "文件播放结束".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Counts the streams by splitting the log: "a stream begins b stream begins c" splits into
        // 3 pieces, which means 2 streams, namely the file under the cursor and the next one.
        assertEquals(2, session.log().split("stream begins").length - 1);
    }

    @Test
    public void theFileThatBeginsAtTheCursorIsTheCurrentOne() throws Exception {
        ReplayActivity screen = open(ReplayActivity.class);
        StoredFileInfo before = new StoredFileInfo(), after = new StoredFileInfo();
        before.mBeginUTCSecond = today(11, 0, 0);
        before.mEndUTCSecond = today(12, 0, 0);
        after.mBeginUTCSecond = today(12, 0, 0);
        after.mEndUTCSecond = today(13, 0, 0);
        after.mOffset = 99;
        screen.mFiles = new ArrayList<>(Arrays.asList(before, after));
        // With the cursor at 12:00, the file that begins there wins over the one that ends there,
        // and its offset is reset to 0.
        assertSame(after, screen.getCurrentFile());
        assertEquals(0, after.mOffset);

        screen.mFiles.remove(after);
        // A file that only ends at the cursor does not count, so the end is exclusive.
        assertNull(screen.getCurrentFile());
    }

    @Test
    public void noRecordingAtTheCursorShowsAToast() throws Exception {
        // With no session the channel is null, so the query finds nothing and the no-recording
        // toast appears.
        open(ReplayActivity.class);
        assertTrue(RealTime.waitFor(() -> "在这个时间段没有录像".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void aFailedQueryIsToldAndTheDayQueriedAgain() throws Exception {
        session = new Session();
        Replay.channel = session.mc;
        // The platform is closed before opening, so the first query fails.
        session.platform.close();
        Replay screen = open(Replay.class);
        assertTrue(RealTime.waitFor(() -> "录像查询失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Finishing a scroll queries the day again after the failure.
        screen.onScrollFinish();
        assertTrue(RealTime.waitFor(() -> Replay.queried.size() == 2, 5000));
    }

    @Test
    public void aDragOrAnotherDayWhileTheDayIsQueriedQueriesAgain() throws Exception {
        // The latch is never counted down, so the first query stays in flight for the whole test.
        Replay.held = new CountDownLatch(1);
        Replay screen = open(Replay.class);
        assertTrue(RealTime.waitFor(() -> Replay.queried.size() == 1, 5000));
        // A scroll that ends while the query is still held starts a second query anyway.
        screen.onScrollFinish();
        assertTrue(RealTime.waitFor(() -> Replay.queried.size() == 2, 5000));
        screen.findViewById(R.id.time_line_next).performClick();
        assertTrue(RealTime.waitFor(() -> Replay.queried.size() == 3, 5000));
        // In day mode, "next" moves a whole day, so the third query begins at tomorrow's midnight.
        assertEquals(today(0, 0, 0) + 86400, (long) Replay.queried.get(2));
    }

    @Test
    public void theHourModeShowsTheCursorsHourAndPreviousAndNextMoveByAnHour() throws Exception {
        ReplayActivity screen = open(Replay.class);
        TimeLineView line = screen.findViewById(R.id.time_line);
        // The condition is always false, so this only lets the screen settle for 200 ms; the
        // result is ignored.
        RealTime.waitFor(() -> false, 200);

        // the hour button, beside the day button
        ((ViewGroup) screen.findViewById(R.id.time_line_show_day).getParent()).getChildAt(1).performClick();
        // Hour mode spans the cursor's hour, 12:00 to 13:00.
        assertEquals(12 * 3600, line.getOffsetSecond());
        assertEquals(13 * 3600, line.getEndSecond());

        screen.findViewById(R.id.time_line_next).performClick();
        assertEquals(13 * 3600, line.getOffsetSecond());
        assertEquals("13:00:00", text(screen, R.id.time_displayer));
        screen.findViewById(R.id.time_line_previous).performClick();
        screen.findViewById(R.id.time_line_previous).performClick();
        // From 13, two "previous" clicks give 11.
        assertEquals(11 * 3600, line.getOffsetSecond());
        assertEquals("11:00:00", text(screen, R.id.time_displayer));
        // past midnight, the next day's files
        for (int hour = 11; hour < 24; hour++)
            screen.findViewById(R.id.time_line_next).performClick();
        long tomorrow = today(0, 0, 0) + 86400;
        assertEquals(0, line.getOffsetSecond());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(tomorrow * 1000),
                text(screen, R.id.history_video_render_time_day));
        assertTrue(RealTime.waitFor(() -> Replay.queried.contains(tomorrow), 5000));

        screen.findViewById(R.id.time_line_show_day).performClick();
        assertEquals(0, line.getOffsetSecond());
        // Day mode spans the full day again, from 0 to 86400.
        assertEquals(86400, line.getEndSecond());
    }

    @Test
    public void theSpeedStaysBetweenAnEighthAndEightTimes() throws Exception {
        session = new Session();
        Replay.channel = session.mc;
        Replay screen = open(Replay.class);
        assertTrue(RealTime.waitFor(() -> session.log().contains("stream begins"), 10000));
        TextView speed = screen.findViewById(R.id.history_video_forward_speed);
        View slower = screen.findViewById(R.id.history_video_slower_forward);
        // the faster button, after the speed shown
        View fasterButton = ((ViewGroup) speed.getParent()).getChildAt(3);
        // From normal speed, five "faster" clicks go 2, 4, 8, 8, 8, so the speed holds at the top
        // limit.
        for (int i = 0; i < 5; i++)
            screen.onSetPlaySpeed(fasterButton);
        assertEquals("8倍速度", speed.getText().toString());
        assertEquals("8.0", speed.getTag());
        // Seven "slower" clicks go 4, 2, 1, 1/2, 1/4, 1/8, 1/8, so the speed holds at the bottom
        // limit of 0.125.
        for (int i = 0; i < 7; i++)
            screen.onSetPlaySpeed(slower);
        assertEquals("1/8速度", speed.getText().toString());
        assertEquals("0.125", speed.getTag());
        // Three "faster" clicks go 1/4, 1/2, 1 and bring the speed back to normal.
        screen.onSetPlaySpeed(fasterButton);
        screen.onSetPlaySpeed(fasterButton);
        screen.onSetPlaySpeed(fasterButton);
        assertEquals("正常播放", speed.getText().toString());
    }

    @Test
    public void aPickedDateQueriesThatDayAndTheDatePickerOpensWithItsMenu() throws Exception {
        Replay screen = open(Replay.class);
        assertTrue(RealTime.waitFor(() -> Replay.queried.size() == 1, 5000));

        // The menu item both starts the picker activity for a result and shows a date dialog.
        shadowOf(screen).clickMenuItem(R.id.action_set_query_date);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RemoteFileDatePicker.class.getName(), picker.getComponent().getClassName());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(null, yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        assertTrue(RealTime.waitFor(() -> Replay.queried.size() == 2, 5000));
        // Picking yesterday queries from yesterday's midnight and shows that date.
        assertEquals(today(0, 0, 0) - 86400, (long) Replay.queried.get(1));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()),
                text(screen, R.id.history_video_render_time_day));

        // The picker activity is built from the same intent that was started, to check that its
        // menu is created and its settings item is handled.
        RemoteFileDatePicker opened = Robolectric.buildActivity(RemoteFileDatePicker.class, picker).setup().get();
        Menu menu = new RoboMenu(opened);
        assertTrue(opened.onCreateOptionsMenu(menu));
        assertTrue(opened.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void rotatingShowsTheVideoFullScreenAndBackReturnsToPortrait() throws Exception {
        ReplayActivity screen = open(ReplayActivity.class);
        shadowOf(screen).clickMenuItem(R.id.action_rotate_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());

        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change is delivered by hand; in landscape the timeline is hidden, the
        // rotate button is shown and the action bar is hidden.
        screen.onConfigurationChanged(landscape);
        assertEquals(View.GONE, screen.findViewById(R.id.history_replay_time_line_ref).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.live_video_rotate_screen).getVisibility());
        assertTrue(!screen.getActionBar().isShowing());

        // The rotate button on the full-screen video requests portrait again.
        screen.findViewById(R.id.live_video_rotate_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }
}
