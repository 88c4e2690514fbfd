/*
 * Drives a RenderView under Robolectric through its public calls and built touch events, and
 * checks the tile layout it computes and the listener callbacks it fires. setUp gives each test a
 * fresh view whose listener writes every callback as a short string into calls, so one assertion
 * can compare the whole sequence. start sets a module, the order, an 800x600 surface and the
 * channel count in that sequence. change swaps modules and carries the old module's state over.
 * tiles reads back tile centres, and touch builds multi-pointer events. Every expected coordinate
 * rests on that 800x600 surface.
 */
package com.lanvolio.unixbased.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.connection.ConnectionConfig;
import app.render.SpriteState;
import app.render2.GridPanHandler;
import app.render2.HistoryRenderModule;
import app.render2.PtzController;
import app.render2.RenderModule;
import app.render2.ZoomPanHandler;

@RunWith(RobolectricTestRunner.class)
public class RenderViewTest {
    /**
     * Never cleared within a test, so later assertions still include the callbacks of earlier
     * steps.
     */
    private final List<String> calls = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private RenderView view;

    @Before
    public void setUp() {
        view = new RenderView(context, null);
        view.setOnRenderListener(new RenderListener(null) {
            @Override public void onChannelMaskChanged(int mask) { calls.add("mask " + Integer.toHexString(mask)); }
            // Only entries 4 and 5 of the order are recorded, so after channels 4 and 5 trade
            // places the string reads "order 54".
            @Override public void onOrderChanged(byte[] order) { calls.add("order " + order[4] + order[5]); }
            @Override public void onPtzMove(int direction, float speed, int channel) { calls.add("move " + direction); }
            @Override public void onPtzZoom(int action, int channel) { calls.add("zoom " + action); }
            @Override public void onPtzStop(int channel) { calls.add("stop"); }
        });
    }

    /** As the players do: a History module first, then the device's order and channel count. */
    private RenderModule start(int mode, int channels) {
        RenderModule module = new HistoryRenderModule();
        module.setDivideMode(mode);
        view.setRenderModule(module);
        view.setSort(new ConnectionConfig());
        // This size is what gives a 2x2 page tiles of 400x300, centred at 200,150, 600,150 and so
        // on.
        view.onSurfaceChanged(null, 800, 600);
        view.setChannelCount(channels);
        return module;
    }

    /** Switches module as PlayerFragment does: the new one takes over the old one's state. */
    private RenderModule change(RenderModule module, int mode) {
        // Reads the old module before setRenderModule replaces it; in the other order the new
        // module would copy from itself.
        module.copyStateFrom(view.getRenderModule());
        module.setDivideMode(mode);
        view.setRenderModule(module);
        module.applyLayout(false, true);
        return module;
    }

    /** "channel@x,y" of every tile with a target size, in slot order. */
    private String tiles() {
        StringBuilder sb = new StringBuilder();
        // Scans a fixed 50 slots, enough for the 40 channels of the last test; tiles with no
        // target width are skipped, so only the current page appears.
        for (int slot = 0; slot < 50; slot++) {
            SpriteState s = view.getChannelAt(slot);
            if (s.endWidth > 0f) sb.append(s.index).append('@').append((int) s.endX).append(',').append((int) s.endY).append(' ');
        }
        return sb.toString().trim();
    }

    private void touch(int action, float... xy) {
        // Each x,y pair becomes one pointer whose id is its index; an odd trailing value is
        // dropped by the integer halving.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // All times are 0 and the action is passed as given, so a second finger arrives as
        // ACTION_MOVE with two pointers rather than a pointer-down.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    @Test
    public void laysOutPagesAndSwitchesBetweenModules() {
        RenderModule history = start(2, 4);
        // In 2x2 on 800x600 the tiles are 400x300, and these are their centres.
        assertEquals("0@200,150 1@600,150 2@200,450 3@600,450", tiles());

        history.setDivideMode(4);
        view.setChannelCount(16);
        // One bit per channel, so 16 channels fill the low 16 bits, 0xFFFF.
        assertEquals(0xFFFF, view.getLowChannelFlag());
        // In 4x4 the tiles are 200x150; slot 5 sits at row 1, column 1, centred at 300,225.
        assertEquals("5@300,225", tiles().split(" ")[5]);

        // Single channel: only channel 5, full width, 16:9, a third of the spare height above.
        change(new ZoomPanHandler(), 4);
        view.setHighResChannel(5);
        // At full width of 800, 16:9 is 450 high and leaves 150 spare; 50 above puts the centre
        // near 275.
        assertEquals("5@400,274", tiles());
        // The high-resolution flag holds just the chosen channel's bit.
        assertEquals(1 << 5, view.getHighChannelFlag());

        // Grid of 2 columns scrolled so that the current channel's row is second.
        change(new GridPanHandler(), 2);
        view.setHighResChannel(-1);
        assertEquals(0xFFFF, view.getLowChannelFlag());
        // With two 400-wide columns, channel 4 is in row 2; shown as the second row, its centre y
        // of 337 is one 225-high row plus half of one.
        assertEquals("4@200,337", tiles().split(" ")[4]);

        change(new HistoryRenderModule(), 4);
        // Taking over the grid module's state, the History module is back on the 4x4 layout
        // checked earlier.
        assertEquals("5@300,225", tiles().split(" ")[5]);
        assertEquals(4, view.getRenderModule().getDivideMode());
    }

    @Test
    public void swipeTurnsThePageAndLongPressDragReorders() {
        RenderModule history = start(2, 8);
        touch(MotionEvent.ACTION_DOWN, 700, 300);
        // A 600 px leftward swipe moves from page 0 (channels 0..3) to page 1, so the mask
        // callback carries bits 4..7, 0xf0.
        touch(MotionEvent.ACTION_UP, 100, 300);
        assertEquals("4@200,150 5@600,150 6@200,450 7@600,450", tiles());
        assertEquals("[mask f0]", calls.toString());

        // Hold channel 4, drag it over channel 5's tile and release: the two swap.
        touch(MotionEvent.ACTION_DOWN, 200, 150);
        // A 2 px move, then 300 ms on the main looper, lets the hold register while the finger
        // stays near where it went down.
        touch(MotionEvent.ACTION_MOVE, 202, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(MotionEvent.ACTION_MOVE, 600, 150);
        history.update();
        touch(MotionEvent.ACTION_UP, 600, 150);
        // Only the order callback is added, since the page and so the mask are unchanged.
        assertEquals("[mask f0, order 54]", calls.toString());

        // 6x6 with 40 channels: the second page holds 36..39, which the int mask can't carry.
        start(6, 40);
        touch(MotionEvent.ACTION_DOWN, 700, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
        assertEquals("[mask f0, order 54, mask 0]", calls.toString());
        assertEquals(0, view.getLowChannelFlag());
    }

    @Test
    public void ptzDragAndPinchGiveDirectionAndZoomCodes() {
        start(2, 4);
        PtzController ptz = new PtzController();
        ptz.init(context);
        view.setPtzModule(ptz);
        // With PTZ mode on, the drag and pinch below reach the PTZ callbacks and no paging or
        // reordering happens.
        view.setPTZmode(true);
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        // A move of 100 px up and 100 px left, expected to report direction code 5.
        touch(MotionEvent.ACTION_MOVE, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // Two fingers 200 px apart, then 300 px apart: a spreading pinch, expected as zoom code
        // 16.
        touch(MotionEvent.ACTION_MOVE, 300, 300, 500, 300);
        touch(MotionEvent.ACTION_MOVE, 250, 300, 550, 300);
        touch(MotionEvent.ACTION_UP, 250, 300);
        // Each gesture ends with its own stop on release.
        assertEquals("[move 5, stop, zoom 16, stop]", calls.toString());
    }
}
