/*
 * Fills one month's day grid for a calendar page, padding it to whole weeks with days of the
 * previous and next months. setYearMonth must run first, since getCount, getItem and getView read
 * the offset, month lengths and cell count it derives. getView folds each raw day into a real date
 * with normalizeDate, then asks CalendarPagerAdapter for range, selection and tag, and stores the
 * date on enabled cells for the pager's click listener.
 */
package app.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.symetec.calendar.DSCalendarView;

import java.util.Calendar;

import resources.ColorIds;
import resources.DrawableIds;
import resources.ViewIds;

public class CalendarGridAdapter extends BaseAdapter {
    private CalendarPagerAdapter pager;
    private Context context;
    private int prevMonthDays = 0;
    private int firstWeekday = 0;
    private int daysInMonth = 0;
    private int cellCount = 0;
    private int year;
    private int month;

    public CalendarGridAdapter(Context context, CalendarPagerAdapter pager) {
        this.context = context;
        this.pager = pager;
    }

    /**
     * Works in place on {year, 1-based month, day}. With a 30-day previous month, day -2 becomes
     * day 28 of month - 1, and day 32 of a 31-day month becomes day 1 of month + 1; month 0 or 13
     * then wraps the year. One month of overflow is enough, since grid days run from 1 -
     * firstWeekday up to at most daysInMonth + 6.
     */
    private void normalizeDate(int[] date) {
        if (date[2] < 1) {
            date[2] += prevMonthDays;
            date[1] -= 1;
        } else if (date[2] > daysInMonth) {
            date[2] -= daysInMonth;
            date[1] += 1;
        }
        if (date[1] < 1) {
            date[1] = 12;
            date[0] -= 1;
        } else if (date[1] > 12) {
            date[1] = 1;
            date[0] += 1;
        }
    }

    private int getCellBackground(int tag) {
        if (tag > 0)
            return DSCalendarView.darkTheme ? ColorIds.taggedCellBackgroundDark : ColorIds.taggedCellBackground;
        return DSCalendarView.darkTheme ? ColorIds.dayCellBackgroundDark : ColorIds.dayCellBackground;
    }

    @SuppressLint("ResourceType")
    private ColorStateList getTextColors(int tag) {
        if (tag > 0) {
            if (Build.VERSION.SDK_INT < 23) {
                //noinspection deprecation
                return context.getResources().getColorStateList(DSCalendarView.darkTheme ? ColorIds.taggedDayTextColorsDark : ColorIds.taggedDayTextColors);
            }
            return context.getResources().getColorStateList(DSCalendarView.darkTheme ? ColorIds.taggedDayTextColorsDark : ColorIds.taggedDayTextColors, null);
        }
        if (Build.VERSION.SDK_INT < 23) {
            //noinspection deprecation
            return context.getResources().getColorStateList(DSCalendarView.darkTheme ? ColorIds.dayTextColorsDark : ColorIds.dayTextColors);
        }
        return context.getResources().getColorStateList(DSCalendarView.darkTheme ? ColorIds.dayTextColorsDark : ColorIds.dayTextColors, null);
    }

    public void setYearMonth(int year, int month) {
        this.year = year;
        this.month = month;

        Calendar tmp = Calendar.getInstance();
        // month is 1-based and Calendar months 0-based, so month - 2 is the previous month; for
        // January it is -1, which the lenient Calendar turns into December of the year before.
        tmp.set(year, month - 2, 1);
        prevMonthDays = tmp.getActualMaximum(Calendar.DATE);

        tmp.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from 1 for Sunday, so this counts the blank leading cells with Sunday
        // in the first column.
        firstWeekday = tmp.get(Calendar.DAY_OF_WEEK) - 1;
        daysInMonth = tmp.getActualMaximum(Calendar.DATE);
        // Rounds up to whole weeks: a 31-day month starting on Wednesday, offset 3, needs ceil(34
        // / 7) = 5 rows, so 35 cells.
        cellCount = (int) Math.ceil((daysInMonth + firstWeekday) / 7f) * 7;
    }

    @Override
    public int getCount() {
        return cellCount;
    }

    @Override
    public Object getItem(int position) {
        // Day number before normalizing: with offset 3, position 0 gives -2 and position 3 gives
        // day 1.
        return position - firstWeekday + 1;
    }

    @Override
    public long getItemId(int position) {
        Calendar tmp = Calendar.getInstance();
        tmp.set(year, month, position - firstWeekday + 1);
        return tmp.getTimeInMillis();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, DrawableIds.dayCell, null);
        }

        int[] date = {year, month, (int) getItem(position)};
        normalizeDate(date);
        boolean inThisMonth = (date[0] == year && date[1] == month);
        boolean inRange = pager.isDateInRange(date[0], date[1], date[2]);
        boolean selected = pager.isSelectedDate(date[0], date[1], date[2]);
        int tag = pager.getDayTag(date[0], date[1], date[2]);

        View innerView = convertView.findViewById(ViewIds.dayBackground);
        TextView text = convertView.findViewById(ViewIds.dayText);
        text.setText(String.valueOf(date[2]));
        text.setTextColor(getTextColors(tag));
        text.setEnabled(inThisMonth && inRange);
        text.setSelected(selected);

        innerView.setBackgroundResource(getCellBackground(tag));
        innerView.setEnabled(inThisMonth && inRange);
        innerView.setSelected(selected);

        // Cells outside this month or the range get a null tag, which makes the pager's click
        // listener ignore them.
        if (inThisMonth && inRange)
            convertView.setTag(date);
        else
            convertView.setTag(null);

        return convertView;
    }
}
