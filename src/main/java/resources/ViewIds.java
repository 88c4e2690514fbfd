/*
 * Maps readable names to the view ids that calendar code looks up in its layouts. Every value is
 * copied from the generated R.id class, so renaming an id in a layout means changing it here.
 */
package resources;

import com.lanvolio.dvrsecuritysolutions2.R;

/**
 * View ids of the calendar layouts.
 */
public final class ViewIds {
    public static final int weekdayBar = R.id.calendar_weekday_bar;
    public static final int title = R.id.calendar_title;
    public static final int prevButton = R.id.calendar_prev;
    public static final int nextButton = R.id.calendar_next;
    public static final int pager = R.id.calendar_pager;
    public static final int sunday = R.id.calendar_sunday;
    /**
     * One id per weekday from Sunday to Saturday, in week order, for the labels in the weekday
     * bar.
     */
    public static final int monday = R.id.calendar_monday;
    public static final int tuesday = R.id.calendar_tuesday;
    public static final int wednesday = R.id.calendar_wednesday;
    public static final int thursday = R.id.calendar_thursday;
    public static final int friday = R.id.calendar_friday;
    public static final int saturday = R.id.calendar_saturday;
    public static final int dayBackground = R.id.calendar_day_background;
    public static final int dayText = R.id.calendar_day_text;
}
