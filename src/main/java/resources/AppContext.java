/*
 * Gives calendar code readable names for colour resource ids taken from the generated R class.
 * Each light value has a twin whose name ends in Dark, so a caller picks one of the pair by theme
 * and resolves the id through resources.
 */
package resources;

import com.lanvolio.dvrsecuritysolutions2.R;

/**
 * Calendar backgrounds and text colours, light and dark.
 */
public final class AppContext {
    public static final int background = R.color.calendar_background;
    public static final int backgroundDark = R.color.calendar_background_dark;
    public static final int weekdayBarBackground = R.color.calendar_weekday_bar;
    public static final int weekdayBarBackgroundDark = R.color.calendar_weekday_bar_dark;
    public static final int titleText = R.color.calendar_title_text;
    public static final int titleTextDark = R.color.calendar_title_text_dark;
    /**
     * Sunday and Saturday each have a text colour separate from the one for other weekdays.
     */
    public static final int sundayText = R.color.calendar_sunday_text;
    public static final int sundayTextDark = R.color.calendar_sunday_text_dark;
    public static final int weekdayText = R.color.calendar_weekday_text;
    public static final int weekdayTextDark = R.color.calendar_weekday_text_dark;
    public static final int saturdayText = R.color.calendar_saturday_text;
    public static final int saturdayTextDark = R.color.calendar_saturday_text_dark;
}
