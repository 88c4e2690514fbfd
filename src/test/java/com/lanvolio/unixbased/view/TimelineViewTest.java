/*
 * Draws a one-channel TimelineView into a 240x100 bitmap and samples single pixels to check that a
 * DayRecord's record hour and event hour land in their own bars, each in its own colour.
 */
package com.lanvolio.unixbased.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import app.connection.DayRecord;
import app.ui.DisplayGlobals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineViewTest {

    @Test
    public void drawsTheRecordAndEventBarsOfADayRecord() {
        char[] none = new char[60];
        char[] all = new char[60];
        Arrays.fill(all, (char) 1);
        DayRecord day = new DayRecord();
        day.setHour(6, all, none);
        day.setHour(12, none, all);

        TimelineView timeline = new TimelineView(RuntimeEnvironment.getApplication(), null);
        timeline.setChannelCount(1);
        // Bit 0 makes channel 0 visible, the channel given records and events below.
        timeline.visibleChannelMask = 1;
        timeline.setRecords(0, day.getRecords());
        timeline.setEvents(0, day.getEvents());
        timeline.layout(0, 0, 240, 100); // the whole day: 10 px an hour
        Bitmap bitmap = Bitmap.createBitmap(240, 100, Bitmap.Config.ARGB_8888);
        timeline.draw(new Canvas(bitmap));

        int eventY = (int) DisplayGlobals.dpToPx(25);
        int recordY = (int) DisplayGlobals.dpToPx(45);
        int record = Color.rgb(50, 50, 255);
        int event = Color.rgb(255, 50, 50);
        // x=65 falls in hour 6 (60..70 px), which has only records; x=125 falls in hour 12, which
        // has only events.
        assertEquals(record, bitmap.getPixel(65, recordY));
        assertEquals(event, bitmap.getPixel(125, eventY));
        // In each hour, the bar with no data shows translucent black at alpha 76.
        assertEquals(Color.argb(76, 0, 0, 0), bitmap.getPixel(65, eventY));
        assertEquals(Color.argb(76, 0, 0, 0), bitmap.getPixel(125, recordY));
    }
}
