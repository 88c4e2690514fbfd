/*
 * Calendar widget that inflates its layout into itself and colours the background, weekday row,
 * title and arrows from the static darkTheme flag. It fills the weekday labels from the default
 * locale and pages through months with a ViewPager backed by CalendarPagerAdapter. The arrow
 * buttons step one page within the adapter's range. PageChangeHandler refreshes the title and
 * arrows on each selection and reports the shown month once scrolling settles. Date taps from the
 * adapter are forwarded to the OnCalendarListener. darkTheme is read only during construction.
 */
package com.symetec.calendar;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.calendar.CalendarPagerAdapter;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import resources.AppContext;
import resources.ColorIds;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.ViewIds;

public class DSCalendarView extends FrameLayout {
	/**
	 * Static and shared by all instances; a change affects only views constructed afterwards.
	 */
	public static boolean darkTheme;

	private CalendarPagerAdapter calendarModel;
    private ViewPager pager;
	private TextView titleView;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private OnCalendarListener listener;

	private PageChangeHandler pageListener;
	/**
	 * Last page reported through onMonthChanged; starting at -1 lets the first settled page be
	 * reported.
	 */
	private int lastPosition = -1;
	
	public DSCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	@SuppressWarnings("deprecation")
	private int getColorCompat(int id) {
		// getColor(int) without a theme is deprecated from API 23; both branches resolve the same
		// colour resource.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? getResources().getColor(id) : getResources().getColor(id, null);
	}

	private void initViews() {
		// Attaches the inflated layout to this FrameLayout, so the findViewById calls below search
		// inside it.
		View root = FrameLayout.inflate(getContext(), DrawableIds.calendarView, this);

		root.setBackgroundResource(darkTheme ? AppContext.backgroundDark : AppContext.background);
		
		root.findViewById(ViewIds.weekdayBar).setBackgroundResource(darkTheme ? AppContext.weekdayBarBackgroundDark : AppContext.weekdayBarBackground);
		setWeekdayLabels();

		int todayText = getColorCompat(darkTheme ? AppContext.titleTextDark : AppContext.titleText);

		titleView = (TextView)findViewById(ViewIds.title);
		titleView.setTextColor(todayText);

		prevButton = (ImageButton)findViewById(ViewIds.prevButton);
		prevButton.setImageResource(darkTheme ? ColorIds.arrowPrevDark : ColorIds.arrowPrev);
		// Both click handlers read pager and calendarModel at click time. Both are assigned later
		// in this method, before any click can arrive.
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = pager.getCurrentItem();
				if (index > 0)
					pager.setCurrentItem(index - 1, true);
			}
		});

		nextButton = (ImageButton) findViewById(ViewIds.nextButton);
		
		nextButton.setImageResource(darkTheme ? ColorIds.arrowNextDark : ColorIds.arrowNext);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = pager.getCurrentItem();
				if (index < calendarModel.getCount() - 1)
					pager.setCurrentItem(index + 1, true);
			}
		});
		
		// Assigns calendarModel and reads the index of today's page in one expression. The
		// callback reads listener at tap time, so a listener set later still receives dates.
		int todayPage = (calendarModel = new CalendarPagerAdapter(getContext(), new CalendarPagerAdapter.OnDateSelectedListener() {
			@Override
			public void onDateSelected(int year, int month, int day) {
				if (listener != null)
					listener.onDateSelected(year, month, day);
			}
		})).getTodayPageIndex();
		
		pageListener = new PageChangeHandler();
		
		// initialize ViewPager
		pager = (ViewPager)findViewById(ViewIds.pager);
		pager.setAdapter(calendarModel);
		// Jumps without animation before the page listener is attached, so no callback fires. The
		// explicit onPageSelected call then sets the title and arrows for the first page.
		pager.setCurrentItem(todayPage, false);
		pager.addOnPageChangeListener(pageListener);
		pageListener.onPageSelected(todayPage);
	}

	private void setWeekdayLabels() {
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		// getShortWeekdays returns eight entries with index 0 empty; indices 1 to 7 follow
		// Calendar.SUNDAY to SATURDAY, which the labels below rely on.
		String weekdays[] = symbols.getShortWeekdays();

		int sundayColor = getColorCompat(darkTheme ? AppContext.sundayTextDark : AppContext.sundayText);
		TextView label = (TextView)findViewById(ViewIds.sunday);  // Sunday
		label.setTextColor(sundayColor);
		label.setText(weekdays[1]);

		int weekdayColor = getColorCompat(darkTheme ? AppContext.weekdayTextDark : AppContext.weekdayText);
		label = (TextView)findViewById(ViewIds.monday);  // Monday
		label.setTextColor(weekdayColor);
		label.setText(weekdays[2]);
		label = (TextView)findViewById(ViewIds.tuesday);  // Tuesday
		label.setTextColor(weekdayColor);
		label.setText(weekdays[3]);
		label = (TextView)findViewById(ViewIds.wednesday);  // Wednesday
		label.setTextColor(weekdayColor);
		label.setText(weekdays[4]);
		label = (TextView)findViewById(ViewIds.thursday);  // Thursday
		label.setTextColor(weekdayColor);
		label.setText(weekdays[5]);
		label = (TextView)findViewById(ViewIds.friday);  // Friday
		label.setTextColor(weekdayColor);
		label.setText(weekdays[6]);

		int saturdayColor = getColorCompat(darkTheme ? AppContext.saturdayTextDark : AppContext.saturdayText);
		label = (TextView)findViewById(ViewIds.saturday);  // Saturday
		label.setTextColor(saturdayColor);
		label.setText(weekdays[7]);
	}

	public Calendar getCurrentDate() {
		return calendarModel.getTodayCalendar();
	}

	public Calendar getCurrentPageDate() {
		return calendarModel.getPageStart(pager.getCurrentItem());
	}
	
	public Calendar getSelectedDate() {
		return calendarModel.getSelectedCalendar();
	}
	
	/**
	 * Reads today's page before reset(), then jumps there. It calls onPageSelected by hand so the
	 * title and arrows refresh whether or not the position changed.
	 */
	public void reloadCalendar() {
		int page = calendarModel.getTodayPageIndex();

		calendarModel.reset();

		pager.setCurrentItem(page, false);
		pageListener.onPageSelected(page);
	}

	public int getPageOf(int year, int month, int day) {
		return calendarModel.getDayTag(year, month, day);
	}
	
	public void selectDate(int year, int month, int day) {
		calendarModel.setToday(year, month, day);
	}

	public void addMarkedDate(int year, int month, int day) {
		calendarModel.setMaxDate(year, month, day);
	}
	
	public void removeMarkedDate(int year, int month, int day) {
		calendarModel.setMinDate(year, month, day);
	}

	/**
	 * Only pages the pager currently holds as children are refreshed, and each child is cast to
	 * DSCalendarPage.
	 */
	public void setEvents(int year, int month, int days[]) {
		calendarModel.setDayTags(year, month, days);

		// refresh all pages
		for (int i=0; i < pager.getChildCount(); ++i) {
			DSCalendarPage page = (DSCalendarPage)pager.getChildAt(i);
			page.refresh();
		}
	}

	public void setOnCalendarListener(OnCalendarListener l) {
		listener = l;
	}
	
	private class PageChangeHandler implements ViewPager.OnPageChangeListener {
		// reports the month of the page once scrolling has settled (state 0)
		@Override
		public void onPageScrollStateChanged(int state) {
			// page scrolling is over at this point
			if (state != ViewPager.SCROLL_STATE_IDLE)
				return;

			// Repeated idle states on the same page return here, so each arrival at a page reports
			// its month once.
			int position = pager.getCurrentItem();
			if (lastPosition == position)
				return;
			
			Calendar cal = calendarModel.getPageStart(position);
			if (cal == null)
				return;

			// Updated only when the page has a start date, so a page without one is checked again
			// on the next idle state.
			lastPosition = position;
			int year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based; for example March gives 2 and is reported as 3.
			int month = cal.get(Calendar.MONTH) + 1;
			if (listener != null)
				listener.onMonthChanged(year, month);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// nothing to do
		}

		// updates the title and the arrow buttons for the given page
		@Override
		public void onPageSelected(int position) {
			// A page without a start date leaves the title and arrows unchanged.
			Calendar cal = calendarModel.getPageStart(position);
			if (cal == null)
				return;
			
			int year = cal.get(Calendar.YEAR);
			String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());

			// The monthTitle resource is formatted with the year and the localized full month
			// name, in that order.
			String title = getResources().getString(LayoutIds.monthTitle, year, month);
			titleView.setText(title);

			// The arrows are disabled at the first and last page, the same bounds the click
			// handlers check.
			prevButton.setEnabled(position > 0);
			nextButton.setEnabled(position < calendarModel.getCount()-1);
		}
	}

	/**
	 * onMonthChanged gets a 1-based month; onDateSelected passes on the adapter's values
	 * unchanged.
	 */
	public interface OnCalendarListener {
		void onDateSelected(int year, int month, int day);
		void onMonthChanged(int year, int month);
	}
}
