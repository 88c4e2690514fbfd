/*
 * GridView that shows one calendar page through a CalendarGridAdapter built from the shared pager
 * model. setCalendar creates the adapter, so it must run before refresh or updateDate.
 */
package com.symetec.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import app.calendar.CalendarGridAdapter;
import app.calendar.CalendarPagerAdapter;

public class DSCalendarPage extends GridView {
	private CalendarGridAdapter adapter;

	public DSCalendarPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCalendar(CalendarPagerAdapter model) {
		adapter = new CalendarGridAdapter(getContext(), model);
		setAdapter(adapter);
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}
	
	public void updateDate(int year, int month) {
		adapter.setYearMonth(year, month);
		adapter.notifyDataSetChanged();
	}
}
