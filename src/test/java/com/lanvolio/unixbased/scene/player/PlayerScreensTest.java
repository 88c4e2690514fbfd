/*
 * Drives the live and playback players end to end: through Main's device list, through a push
 * event, and through a link given to Intro, with the dra.cameras property set to 9. setUp makes
 * one saved device whose last layout is 2x2, plus a working folder for snapshots. tearDown closes
 * the screen held in screen and then waits until the sessions whose handles it read are no longer
 * valid. Each test opens a screen and polls with runUntil for work done off the main thread. It
 * then reads the outcome from the device record, the RenderView, the TimelineView or the saved
 * files. startMain and openLink hand RenderView a 720x480 surface size before the player draws.
 */
package com.lanvolio.unixbased.scene.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.runUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.scene.Intro;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.view.GalleryViewTest;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import com.symetec.calendar.DSCalendarPage;
import com.symetec.calendar.DSCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.connection.ConnectionConfig;
import app.connection.PushMessage;
import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.render2.HistoryRenderModule;
import app.render2.ZoomPanHandler;
import resources.ViewIds;
import testutil.NoExit;
import testutil.Screens;

/** The players' jobs as Main and Intro open them, against the recorder stand-in (9 cameras here). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = GalleryViewTest.ProcessMemoryShadow.class)
public class PlayerScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(app.getFilesDir(), "work");
    /**
     * The single saved device. Tests read its PTZ, alarm-output and audio values after each tap.
     */
    private ConnectionConfig device;
    private Main main;
    /**
     * The controller a test built last, which tearDown closes. It stays null if no screen was
     * built.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        // Set before any screen connects, and cleared in tearDown so the value does not reach
        // other test classes.
        System.setProperty("dra.cameras", "9");
        Screens.fresh();
        device = Screens.device("Shop", null);
        DeviceDatabase2.fillDeviceDetails(device);
        // Divide mode 2 is the 2x2 layout, which is why the live test first waits for four
        // channels.
        device.lastDivideMode = 2; // last layout 2x2
        folder.mkdirs(); // the folder for snapshots, as if picked in the system folder picker
        // Makes folder the working folder, so snapshots are written under its images directory.
        PlaylistStore.getThumbnailCache(app).handleFolderResult(app, 54959, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
    }

    /** Closing the screen ends its recorder sessions; the recorder stand-in keeps its state between tests. */
    @After
    public void tearDown() throws InterruptedException {
        ConnectionConfig c = PlaylistStore.getCurrent();
        // The handles are read before the screen closes, so the wait below knows which sessions to
        // watch. With no current device there is nothing to wait for.
        long[] handles = c == null ? new long[0] : new long[] { c.liveHandle, c.playHandle, c.searchHandle };
        if (screen != null) NoExit.run(() -> screen.pause().stop().destroy()); // the last activity exits the app
        // Polls until Dra2JniLib validates none of the recorded handles.
        runUntil(() -> Arrays.stream(handles).noneMatch(Dra2JniLib::sessionValidation));
        DraConnectionManager.getInstance(app).release();
        System.clearProperty("dra.cameras");
    }

    /** Starts Main; the GL thread would report the player's surface size, Robolectric runs none. */
    private void startMain(Intent intent) {
        // Only create runs here, so the callback below is registered before the fragment views are
        // made in the later lifecycle steps.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).create();
        screen = controller;
        main = controller.get();
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                // Each player view gets a 720x480 surface as soon as it exists, doing what the GL
                // thread would report on a device.
                if (f instanceof PlayerFragment) ((RenderView) v.findViewById(R.id.renderview)).onSurfaceChanged(null, 720, 480);
            }
        }, false);
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View player() throws InterruptedException {
        // Polls because the player fragment may be added after the looper has gone idle.
        runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer) instanceof PlayerFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer).getView();
    }

    /** Main's menu (1 live, 2 playback), then a tap on the device in the device list. */
    private View openFromDeviceList(int menu) throws InterruptedException {
        startMain(new Intent(app, Main.class).putExtra("selectedIndex", menu));
        // Takes the first row, which holds the only device, and its cover layer, the part that
        // receives the touches.
        View row = ((RecyclerView) main.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.slide_cover_layer);
        // A down and an up at the same point, 5,5 inside the row, act as a tap.
        touch(row, MotionEvent.ACTION_DOWN, 5, 5);
        touch(row, MotionEvent.ACTION_UP, 5, 5);
        return player();
    }

    /** The button tagged with this code (divide mode, output index or bar action) in a row. */
    private static View button(View root, int row, int tag) {
        ViewGroup group = root.findViewById(row);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Tags are compared as Integer objects, so a child with no tag or a tag of another
            // type is skipped.
            if (Integer.valueOf(tag).equals(group.getChildAt(i).getTag())) return group.getChildAt(i);
        }
        throw new AssertionError("no button " + tag);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the position matter
        // to these views.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void liveFromDeviceListShowsTilesSnapshotsMovesPtzAndSetsAlarmAndAudioOut() throws InterruptedException {
        // Menu index 1 opens live.
        View root = openFromDeviceList(1);
        RenderView render = root.findViewById(R.id.renderview);
        // Frames of the four channels of the 2x2 page arrive and size their tiles.
        runUntil(() -> render.getVisibleChannels() != null && render.getVisibleChannels().length == 4);
        // The 2x2 page runs on HistoryRenderModule with divide mode 2.
        assertTrue(render.getRenderModule() instanceof HistoryRenderModule);
        assertEquals(2, render.getRenderModule().getDivideMode());

        // Tag 6 in the control row takes a snapshot of each visible tile, which gives four files
        // for the 2x2 page.
        button(root, R.id.control_button_layer, 6).performClick();
        // Snapshots go under images/ followed by today's yyyy-MM-dd, and their names start with
        // the device name in brackets and then ch.
        File day = new File(folder, "images/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        runUntil(() -> day.list() != null && day.list().length == 4);
        assertTrue(day.list()[0].startsWith("[Shop] ch"));

        // Divide mode 1 shows one channel and switches the module to ZoomPanHandler. Mode 3 shows
        // nine channels, one for each camera.
        button(root, R.id.divide_button_layer, 1).performClick();
        runUntil(() -> render.getRenderModule() instanceof ZoomPanHandler && render.getVisibleChannels() != null
                && render.getVisibleChannels().length == 1);
        button(root, R.id.divide_button_layer, 3).performClick();
        runUntil(() -> render.getVisibleChannels() != null && render.getVisibleChannels().length == 9);

        // PTZ: a drag up-left on the video sends move command 10, the release the stop command 100.
        button(root, R.id.control_button_layer, 2).performClick();
        // Moving from 400,300 to 300,200 is a drag of 100 up and 100 left.
        touch(render, MotionEvent.ACTION_DOWN, 400, 300);
        touch(render, MotionEvent.ACTION_MOVE, 300, 200);
        assertEquals(10, device.ptzPan);
        touch(render, MotionEvent.ACTION_UP, 300, 200);
        assertEquals(100, device.ptzPan);
        // A second tap on tag 2 leaves PTZ mode before the alarm row is opened.
        button(root, R.id.control_button_layer, 2).performClick();

        // Four alarm outputs give a row of outputs; the first one is switched on at the recorder.
        button(root, R.id.control_button_layer, 9).performClick();
        // With the alarm row shown, tag 0 in the divide row is the first output.
        button(root, R.id.divide_button_layer, 0).performClick();
        runUntil(() -> button(root, R.id.divide_button_layer, 0).isSelected());
        // The mask holds bit 0 for output 0, so 1 (1 << 0) means only the first output is on.
        assertEquals(1, device.alarmOutputMask);
        button(root, R.id.divide_button_layer, 0).performClick();
        runUntil(() -> !button(root, R.id.divide_button_layer, 0).isSelected());
        assertEquals(0, device.alarmOutputMask);
        button(root, R.id.control_button_layer, 9).performClick();

        // Audio Out: the recorder's camera list enables it; a channel is set, then removed, at the recorder.
        runUntil(() -> button(root, R.id.control_button_layer, 23).isEnabled());
        button(root, R.id.control_button_layer, 23).performClick();
        button(root, R.id.divide_button_layer, 0).performClick();
        Thread.sleep(1000);   // the row is rebuilt enabled once the real-time switch guard has passed
        runUntil(() -> button(root, R.id.divide_button_layer, 0).isSelected() && button(root, R.id.divide_button_layer, 0).isEnabled());
        // Channel 0 is set by the first tap, and -1 means no channel after the second tap.
        assertEquals(0, device.abcChannel);
        button(root, R.id.divide_button_layer, 0).performClick();
        runUntil(() -> device.abcChannel == -1);
    }

    /** Taps the day's cell on the calendar page that shows it. */
    private static void pickDay(DSCalendarView calendar, int y, int m, int d) {
        // Walks the pages the ViewPager currently holds and builds each cell from its page's
        // adapter to read the cell's tag.
        ViewPager pager = calendar.findViewById(ViewIds.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            DSCalendarPage page = (DSCalendarPage) pager.getChildAt(i);
            for (int pos = 0; pos < page.getAdapter().getCount(); pos++) {
                View cell = page.getAdapter().getView(pos, null, page);
                // Cell tags are int arrays holding the year, the month counted from 1, and the
                // day.
                if (Arrays.equals(new int[] { y, m, d }, (int[]) cell.getTag())) {
                    page.performItemClick(cell, pos, pos);
                    return;
                }
            }
        }
        throw new AssertionError("no cell for " + y + "-" + m + "-" + d);
    }

    private static int[] timelineTime(View root) {
        // getTimeFields fills six fields. These tests read index 3 as the hour, 4 as the minute
        // and 5 as the second.
        int[] t = new int[6];
        ((TimelineView) root.findViewById(R.id.timeline_view)).getTimeFields(t);
        return t;
    }

    @Test
    public void playbackPicksADayWithRecordsAndPlaysFromTheChosenTimeAtTwiceTheSpeed() throws Exception {
        View root = openFromDeviceList(2);
        // Playback from the device list first shows the date and time picker dialog.
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar months start at 0, so 1 is added to match the cell tags.
        int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH) + 1, d = day.get(Calendar.DAY_OF_MONTH);
        pickDay(picker.findViewById(R.id.datepicker), y, m, d);
        TimePicker time = picker.findViewById(R.id.timepicker);
        time.setHour(10);
        time.setMinute(30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(picker.isShowing());

        // The day's records reach the timeline, and frames from 10:30 move it.
        Field records = TimelineView.class.getDeclaredField("records");
        records.setAccessible(true);
        // Minute 30 with a nonzero second means frames from after 10:30:00 have moved the
        // timeline.
        runUntil(() -> timelineTime(root)[4] == 30 && timelineTime(root)[5] > 0);
        // The first record spans 0 to 86400000 ms, which is 24 hours, the whole day.
        assertArrayEquals(new long[] { 0L, 86400000L }, ((long[][]) records.get(root.findViewById(R.id.timeline_view)))[0]);
        assertEquals(10, timelineTime(root)[3]);

        root.findViewById(R.id.fast_forward_btn).performClick();
        assertTrue(root.findViewById(R.id.fast_forward_btn).isSelected());
        int before = timelineTime(root)[5];
        // At twice the speed, two seconds of looper time must move the timeline at least 3
        // seconds, which leaves a margin below the exact 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(timelineTime(root)[5] - before >= 3);
    }

    @Test
    public void pushEventOpensPlaybackAtItsTime() throws InterruptedException {
        device.pushDeviceId = "recorder-0001"; // the recorder's push topic
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        PushMessage event = new PushMessage();
        event.title = "Shop";
        event.body = "Motion";
        event.deviceId = "recorder-0001";
        event.channel = 1;
        // Two days back at 08:15:00, in the yyyy-MM-dd HH:mm:ss form the event carries.
        event.eventTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 08:15:00";
        // Index 2 opens playback, and the event travels as a bundle under eventData.
        startMain(new Intent(app, Main.class).putExtra("selectedIndex", 2).putExtra("eventData", event.toBundle()));
        View root = player();
        RenderView render = root.findViewById(R.id.renderview);
        runUntil(() -> render.getVisibleChannels() != null && timelineTime(root)[5] > 0);
        // The timeline shows 08:15, the event's hour and minute.
        assertEquals(8, timelineTime(root)[3]);
        assertEquals(15, timelineTime(root)[4]);
    }

    private ExternalView openLink(String password) throws InterruptedException {
        // Subtracting 86400000 ms gives yesterday's date for the link.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        Robolectric.buildActivity(Intro.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://open?id=admin&pw=" + password
                + "&ip=127.0.0.1&port=8000&date=" + date + "&time=09:00:00&ch=2"))).create(); // finishes in onCreate
        // Intro's link start opens ExternalView.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ExternalView.class.getName(), next.getComponent().getClassName());
        ActivityController<ExternalView> controller = Robolectric.buildActivity(ExternalView.class, next).create();
        screen = controller;
        ((RenderView) controller.get().findViewById(R.id.renderview)).onSurfaceChanged(null, 720, 480);
        return controller.start().postCreate(null).resume().visible().get();
    }

    @Test
    public void linkOpensExternalViewPlayingItsChannelAtItsTime() throws InterruptedException {
        ExternalView view = openLink("admin1234");
        RenderView render = view.findViewById(R.id.renderview);
        View root = view.findViewById(android.R.id.content);
        runUntil(() -> render.getVisibleChannels() != null && timelineTime(root)[5] > 0);
        // Channel 2 from the link is flagged as bit 1 << 2, which is 4.
        assertEquals(1 << 2, render.getHighChannelFlag());
        assertEquals(2, render.getVisibleChannels()[0].index);
        assertEquals(9, timelineTime(root)[3]);
        // The current device is the one built from the link, with deviceUuid external.
        assertEquals("external", PlaylistStore.getCurrent().deviceUuid);
        view.findViewById(R.id.control_left_btn).performClick(); // the back button of the landscape bar
        assertTrue(view.isFinishing());
    }

    @Test
    public void linkWithWrongPasswordShowsTheLoginFailure() throws InterruptedException {
        openLink("wrong");
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A wrong password ends in the translated login-failure text as the alert's message.
        assertEquals(Localizer.translate("l10n_failed_to_connect_login"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
