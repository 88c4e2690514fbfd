/*
 * Supplies a ViewPager with one page per month from the minimum to the maximum date, and keeps the
 * shared calendar state those pages query: today, the selected day, the allowed range and one
 * month of day tags. Page indexes map to months by walking from minYear/minMonth to
 * maxYear/maxMonth, the same way in indexToYearMonth, getPageStart and getTodayPageIndex. Months
 * here are 1-based. After changing dates, call getTodayPageIndex to recount pages and then reset,
 * which rebuilds every page because getItemPosition returns POSITION_NONE.
 */
package app.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.symetec.calendar.DSCalendarPage;

import java.util.Calendar;

import resources.DrawableIds;

public class CalendarPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    private Context context;
    private OnDateSelectedListener listener;
    private DayClickListener clickHandler;
    private int todayYear = 0;
    private int todayMonth = 0;
    private int todayDay = 0;
    private int selectedYear = 0;
    private int selectedMonth = 0;
    private int selectedDay = 0;
    /**
     * Default range until setMinDate and setMaxDate run: 2001-01-01 to 2100-12-31.
     */
    private int minYear = 2001;
    private int minMonth = 1;
    private int minDay = 1;
    private int maxYear = 2100;
    private int maxMonth = 12;
    private int maxDay = 31;
    private int tagYear = 0;
    private int tagMonth = 0;
    private int[] dayTags;
    /**
     * Set only by getTodayPageIndex, so getCount stays 0 until that has run.
     */
    private int totalPages = 0;

    public CalendarPagerAdapter(Context context, OnDateSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        clickHandler = new DayClickListener();
    }

    /**
     * Counts months from the minimum month onward: with the minimum at 2001-01, index 13 gives
     * {2002, 2}. Returns null when index is past the maximum month.
     */
    private int[] indexToYearMonth(int index) {
        int count = 0;
        for (int i = minYear; i <= maxYear; i++) {
            int start = (i == minYear ? minMonth : 1);
            int end = (i == maxYear ? maxMonth : 12);
            for (int j = start; j <= end; j++) {
                if (count++ == index)
                    return new int[] {i, j};
            }
        }
        return null;
    }

    private Calendar makeCalendar(int year, int month, int day) {
        Calendar oCal = Calendar.getInstance();
        // The lenient default Calendar normalizes overflow, so (2024, 13, 1) becomes 2025-01-01;
        // setToday, setMinDate and setMaxDate store the normalized parts.
        oCal.set(year, month - 1, day);
        return oCal;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return totalPages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int[] pair = indexToYearMonth(position);
        // Falls back to today's month when position lies beyond the range.
        if (pair == null)
            pair = new int[] {todayYear, todayMonth};

        DSCalendarPage page = (DSCalendarPage) View.inflate(context, DrawableIds.page, null);
        page.setCalendar(this);
        page.updateDate(pair[0], pair[1]);
        // Every page shares the one clickHandler, so a click on any page updates this adapter's
        // selection.
        page.setOnItemClickListener(clickHandler);
        page.refresh();

        container.addView(page);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public Calendar getTodayCalendar() {
        Calendar oCal = Calendar.getInstance();
        oCal.set(todayYear, todayMonth - 1, todayDay);
        return oCal;
    }

    public Calendar getSelectedCalendar() {
        Calendar oCal = Calendar.getInstance();
        oCal.set(selectedYear, selectedMonth - 1, selectedDay);
        return oCal;
    }

    /**
     * Same month walk as indexToYearMonth, returning the first day of that month, or null past the
     * maximum.
     */
    public Calendar getPageStart(int index) {
        int month = 0, j, i;
        for (i = minYear; i <= maxYear; i++) {
            int start = (i == minYear ? minMonth : 1);
            int end = (i == maxYear ? maxMonth : 12);
            for (j = start; j <= end; j++) {
                if (month++ == index) {
                    Calendar oCal = Calendar.getInstance();
                    oCal.set(i, j - 1, 1);
                    return oCal;
                }
            }
        }
        return null;
    }

    public boolean isSelectedDate(int year, int month, int day) {
        return (year == selectedYear && month == selectedMonth && day == selectedDay);
    }

    /**
     * Compares year, then month, then day only at the boundary year and month: with a minimum of
     * 2001-03-15, (2001, 3, 14) is out and (2001, 4, 1) is in.
     */
    public boolean isDateInRange(int year, int month, int day) {
        if (year < minYear || year > maxYear)
            return false;
        if (year == minYear) {
            if (month < minMonth)
                return false;
            if (month == minMonth && day < minDay)
                return false;
        }
        if (year == maxYear) {
            if (month > maxMonth)
                return false;
            if (month == maxMonth && day > maxDay)
                return false;
        }
        return true;
    }

    public void setToday(int year, int month, int date) {
        Calendar oCal = makeCalendar(year, month, date);
        todayYear = oCal.get(Calendar.YEAR);
        todayMonth = oCal.get(Calendar.MONTH) + 1;
        todayDay = oCal.get(Calendar.DAY_OF_MONTH);
        // A zero selectedYear means nothing has been chosen yet, so only that first call also
        // moves the selection to today.
        if (selectedYear == 0) {
            selectedYear = todayYear;
            selectedMonth = todayMonth;
            selectedDay = todayDay;
        }
    }

    public void setMaxDate(int year, int month, int date) {
        Calendar oCal = makeCalendar(year, month, date);
        maxYear = oCal.get(Calendar.YEAR);
        maxMonth = oCal.get(Calendar.MONTH) + 1;
        maxDay = oCal.get(Calendar.DAY_OF_MONTH);
    }

    public void setMinDate(int year, int month, int date) {
        Calendar oCal = makeCalendar(year, month, date);
        minYear = oCal.get(Calendar.YEAR);
        minMonth = oCal.get(Calendar.MONTH) + 1;
        minDay = oCal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Holds tags for one month only; getDayTag indexes the array directly by day of month, so a
     * month needs its day count plus one entries.
     */
    public void setDayTags(int year, int month, int[] tags) {
        tagYear = year;
        tagMonth = month;
        dayTags = tags;
    }

    /**
     * Tells the pager that the pages changed; call it after getTodayPageIndex has recounted them.
     */
    public void reset() {
        notifyDataSetChanged();
    }

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    // Recounts the pages and returns the index of the page showing today's month
    public int getTodayPageIndex() {
        int index = 0, j, i;

        totalPages = 0;
        for (i = minYear; i <= maxYear; i++) {
            int start = (i == minYear ? minMonth : 1);
            int end = (i == maxYear ? maxMonth : 12);
            for (j = start; j <= end; j++) {
                if (i == todayYear && j == todayMonth)
                    index = totalPages;
                totalPages++;
            }
        }
        // Stays 0 when today's month is outside the range.
        return index;
    }

    public int getDayTag(int year, int month, int day) {
        // Days of any month other than the tagged one read as 0, which the grid draws as untagged.
        if (tagYear != year)
            return 0;
        if (tagMonth != month)
            return 0;
        return dayTags[day];
    }

    private class DayClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tag is the {year, month, day} array CalendarGridAdapter.getView sets on enabled
            // cells; it is null for cells outside the shown month or range.
            int[] date = (int[]) view.getTag();
            if (date == null) return;

            // Range is checked again before the selection changes; only the page that was clicked
            // is refreshed before the listener is told.
            if (isDateInRange(date[0], date[1], date[2])) {
                selectedYear = date[0];
                selectedMonth = date[1];
                selectedDay = date[2];
                ((DSCalendarPage) parent).refresh();
                listener.onDateSelected(selectedYear, selectedMonth, selectedDay);
            }
        }
    }
}
