package resources;

import com.lanvolio.dvrsecuritysolutions2.R;

/**
 * These are fixed resource ids; they resolve correctly only while they equal the generated values.
 */
public final class DrawableIds {
    public static final int firstIcon = 2131230731;
    public static final int secondIcon = 2131230732;
    public static final int thirdIcon = 2131230733;
    public static final int calendarView = R.layout.calendar_view;
}
