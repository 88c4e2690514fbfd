package resources;

import com.lanvolio.dvrsecuritysolutions2.R;

/**
 * Layout ids of the calendar views. dayCell and page are also pinned in res/values/public.xml.
 */
public final class DrawableIds {
    public static final int dayCell = R.layout.calendar_day_cell;
    public static final int secondIcon = R.layout.calendar_view;
    public static final int page = R.layout.calendar_page;
    public static final int calendarView = R.layout.calendar_view;
}
