package resources;

import com.lanvolio.dvrsecuritysolutions2.R;

/**
 * String id of the calendar month title. The id is also pinned in res/values/public.xml.
 */
public final class LayoutIds {
    public static final int monthTitle = R.string.calendar_month_title;
}
