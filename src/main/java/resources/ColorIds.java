/*
 * Gives the calendar readable names for drawable and colour ids from the generated R class, each
 * paired with a Dark twin. Arrows and cell backgrounds are drawables, and the text fields point at
 * color resources.
 */
package resources;

import com.lanvolio.dvrsecuritysolutions2.R;

/**
 * Calendar arrow images, day cell backgrounds and day text colour lists, light and dark.
 */
public final class ColorIds {
    public static final int arrowPrev = R.drawable.calendar_prev;
    public static final int arrowPrevDark = R.drawable.calendar_prev_dark;
    public static final int arrowNext = R.drawable.calendar_next;
    public static final int arrowNextDark = R.drawable.calendar_next_dark;
    public static final int dayCellBackground = R.drawable.calendar_day_cell_bg;
    public static final int dayCellBackgroundDark = R.drawable.calendar_day_cell_bg_dark;
    /**
     * Tagged days use their own background and text ids, separate from those of plain day cells.
     */
    public static final int taggedCellBackground = R.drawable.calendar_tagged_cell_bg;
    public static final int taggedCellBackgroundDark = R.drawable.calendar_tagged_cell_bg_dark;
    public static final int dayTextColors = R.color.calendar_day_text;
    public static final int dayTextColorsDark = R.color.calendar_day_text_dark;
    public static final int taggedDayTextColors = R.color.calendar_tagged_text;
    public static final int taggedDayTextColorsDark = R.color.calendar_tagged_text_dark;
}
