/*
 * Builds a DSCalendarView inside a Robolectric activity, sets its marked range and selection, and
 * checks the month title, the day colours set by setEvents, picking a day and paging to the next
 * month. The dayText helper walks the pages the ViewPager holds at that moment. As a side effect
 * it leaves page and cell on the match, and the test then clicks that cell. The listener writes
 * each callback into calls, so the last assertion checks both callbacks and their order.
 */
package com.symetec.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class DSCalendarViewTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Set by dayText to the last page and cell it examined; after a match they are the found day's
     * page and cell.
     */
    private DSCalendarPage page;
    private View cell;

    /** Finds the page and a cell view of the given date among the pages the pager holds. */
    private TextView dayText(ViewPager pager, int year, int month, int day) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            page = (DSCalendarPage) pager.getChildAt(i);
            for (int pos = 0; pos < page.getAdapter().getCount(); pos++) {
                // With no recycled view, getView builds a fresh cell on each call; its tag holds
                // year, month and day, with June as 6.
                cell = page.getAdapter().getView(pos, null, page);
                int[] date = (int[]) cell.getTag();
                if (date != null && date[0] == year && date[1] == month && date[2] == day) {
                    return cell.findViewById(ViewIds.dayText);
                }
            }
        }
        // Null when no held page has a cell with that date.
        return null;
    }

    @Test
    public void marksDaysPicksADateAndMovesBetweenMonths() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DSCalendarView calendar = new DSCalendarView(activity, null);
        activity.setContentView(calendar);
        calendar.setOnCalendarListener(new DSCalendarView.OnCalendarListener() {
            @Override public void onDateSelected(int year, int month, int day) { calls.add(year + "-" + month + "-" + day); }
            @Override public void onMonthChanged(int year, int month) { calls.add(year + "-" + month); }
        });
        // As CalendarPickerDialog sets it up: range 2001-01-01 .. ten years on, today selected.
        calendar.removeMarkedDate(2001, 1, 1);
        calendar.addMarkedDate(2034, 6, 20);
        calendar.selectDate(2024, 6, 20);
        calendar.reloadCalendar();
        // Lets main-looper work run before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = calendar.findViewById(ViewIds.title);
        assertEquals("2024 June", title.getText().toString());

        int[] days = new int[32];
        // Indexed by day of month, with size 32 so that index 31 fits; only the 10th carries a
        // value.
        days[10] = 1;
        calendar.setEvents(2024, 6, days);
        ViewPager pager = calendar.findViewById(ViewIds.pager);
        assertEquals(Color.parseColor("#212121"), dayText(pager, 2024, 6, 11).getCurrentTextColor());
        assertEquals(Color.parseColor("#B71C1C"), dayText(pager, 2024, 6, 10).getCurrentTextColor());
        // Clicks the cell found for the 10th; position 0 is passed, and the selected date is still
        // the 10th.
        page.performItemClick(cell, 0, 0);
        assertEquals(10, calendar.getSelectedDate().get(Calendar.DATE));

        calendar.findViewById(ViewIds.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The frames that draw the last scroll step and then end the scroll.
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("2024 July", title.getText().toString());
        // Calendar.MONTH counts from 0, so 6 is July, while the title and the listener use July's
        // name and 7.
        assertEquals(6, calendar.getCurrentPageDate().get(Calendar.MONTH));
        // Picking the 10th and then paging give one callback each, in that order.
        assertEquals("[2024-6-10, 2024-7]", calls.toString());
    }
}
