/*
 * Shows a modal date-and-time picker: the constructor forces portrait orientation, builds a
 * calendar view and a time picker from a layout, and shows them in a non-cancelable AlertDialog.
 * Each day in the calendar carries an event state fetched from DraConnectionManager for the month
 * on screen, and the states are reloaded whenever the user pages to another month. OK hands the
 * chosen fields and calendar page to PickerCallback but leaves the dialog open, because its button
 * listener replaces the one that dismisses. Cancel reports onCancelled and closes. Callers end the
 * dialog with dismiss, which also restores free orientation.
 */
package com.lanvolio.unixbased.scene.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.widget.TimePicker;

import com.symetec.calendar.DSCalendarView;
import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.DraConnectionManager;

import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import app.ui.DsConverter;

import java.util.Arrays;
import java.util.Calendar;

public class CalendarPickerDialog {

	private final TimePicker timePicker;
	private final DraConnectionManager dataStore;
	private final DSCalendarView calendarView;
	/**
	 * One 32-entry buffer reused by every refresh; it is zeroed before each fetch so states from a
	 * previously shown month never linger.
	 */
	private final int[] dayStates = new int[32];

	private AlertDialog dialog;
	private PickerCallback callback;

	/**
	 * When initialDate is given, indexes 0 to 4 are read as year, month, day, hour and minute, the
	 * same order confirmSelection produces. When it is null, the current time is used. The dialog
	 * is already showing when the constructor returns.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	public CalendarPickerDialog(final Activity activity, final int[] initialDate, final PickerCallback callback) {
		boolean use24h = SettingsPrefs.getSettings(activity.getBaseContext()).getBoolean("show24hForCalendar", true);

		// Use the portrait mode
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		dataStore = DraConnectionManager.getInstance(activity);
		this.callback = callback;

		int[] currentDate = DsConverter.toDateFields(false, System.currentTimeMillis());
		int[] selectedDate = initialDate != null ? initialDate : currentDate;

		// Turn off the dark theme.
		DSCalendarView.darkTheme = false;

		// Inflate the calendar dialog view.
		@SuppressLint("InflateParams")
		View calendarDialogView = View.inflate(activity, R.layout.popup_calendar, null);

		calendarView = calendarDialogView.findViewById(R.id.datepicker);
		calendarView.removeMarkedDate(2001, 1, 1);
		calendarView.addMarkedDate(currentDate[0] + 10, currentDate[1], currentDate[2]);
		calendarView.selectDate(selectedDate[0], selectedDate[1], selectedDate[2]);
		calendarView.reloadCalendar();
		calendarView.setOnCalendarListener(new CalendarListener());

		timePicker = calendarDialogView.findViewById(R.id.timepicker);
		timePicker.setIs24HourView(use24h);
		timePicker.setOnTimeChangedListener((view, hour, minute) -> ignoreTimeChange(view, hour, minute));

		// setHour and setMinute exist only from API 23 (M), so older devices need the deprecated
		// setters.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			//noinspection deprecation
			timePicker.setCurrentHour(selectedDate[3]);
			//noinspection deprecation
			timePicker.setCurrentMinute(selectedDate[4]);
		} else {
			timePicker.setHour(selectedDate[3]);
			timePicker.setMinute(selectedDate[4]);
		}

		// Display event status of the days
		refreshDayStates(selectedDate[0], selectedDate[1]);

		// Prevent outside touch
		dialog = new AlertDialog.Builder(activity)
				.setView(calendarDialogView)
				.setPositiveButton(Localizer.translate("l10n_okay"), null)
				.setNegativeButton(Localizer.translate("l10n_cancel"), (d, which) -> onCancelClicked(d, which))
				.setCancelable(false).show();

		// Prevent canceling positive button
		//noinspection ConstantConditions
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onOkClicked(v));
	}

	/**
	 * Clears the callback so a later button click reaches nobody; the handlers check it for null.
	 * A null activity skips restoring the orientation.
	 */
	public void dismiss(final Activity activity) {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
		callback = null;

		if (activity != null) {
			// Revert the orientation to the default.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		}
	}

	/**
	 * Uses the month paged to, not the selected date, and converts Calendar's zero-based month: a
	 * January page has MONTH 0, so refreshDayStates receives 1.
	 */
	public void refreshCurrentPage() {
		Calendar calendar = calendarView.getCurrentPageDate();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		refreshDayStates(year, month);
	}

	/**
	 * Time changes are not tracked; confirmSelection reads hour and minute from the picker only
	 * when OK is pressed.
	 */
	private static void ignoreTimeChange(TimePicker view, int hour, int minute) {
		// Do nothing.
	}

	/**
	 * The AlertDialog closes itself after a negative click, so this only notifies the callback, if
	 * one is still set.
	 */
	private void onCancelClicked(DialogInterface dlgInterface, int which) {
		if (callback != null) {
			callback.onCancelled();
		}
	}

	private void onOkClicked(View v) {
		confirmSelection();
	}

	/**
	 * Fills a six-slot array with year, one-based month, day, hour and minute, and leaves index 5
	 * at zero. The third day of the fifth month at 14:05 gives {year, 5, 3, 14, 5, 0}. The page
	 * index is looked up for that same date.
	 */
	private void confirmSelection() {
		int[] dateFields = new int[6];

		Calendar date = calendarView.getSelectedDate();
		dateFields[0] = date.get(Calendar.YEAR);
		dateFields[1] = date.get(Calendar.MONTH) + 1;
		dateFields[2] = date.get(Calendar.DATE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			//noinspection deprecation
			dateFields[3] = timePicker.getCurrentHour();
			//noinspection deprecation
			dateFields[4] = timePicker.getCurrentMinute();
		} else {
			dateFields[3] = timePicker.getHour();
			dateFields[4] = timePicker.getMinute();
		}
		int selectedPage = calendarView.getPageOf(dateFields[0], dateFields[1], dateFields[2]);

		if (callback != null) {
			callback.onConfirmed(dateFields, selectedPage);
		}
	}

	/**
	 * Zeroes the buffer, lets DraConnectionManager fill it for the current playlist and the given
	 * one-based month, then passes it to the calendar to draw.
	 */
	private void refreshDayStates(int year, int month) {
		Arrays.fill(dayStates, 0);
		dataStore.getSearchMonth(PlaylistStore.getCurrent(), year, month, dayStates);
		calendarView.setEvents(year, month, dayStates);
	}

	/**
	 * Date taps are ignored because the selection is read only on OK; paging to another month
	 * reloads that month's states.
	 */
	private class CalendarListener implements DSCalendarView.OnCalendarListener {
		@Override
		public void onDateSelected(int year, int month, int day) {
		}

		@Override
		public void onMonthChanged(int year, int month) {
			refreshDayStates(year, month);
		}
	}

	public interface PickerCallback {
		void onCancelled();
		void onConfirmed(final int[] dateFields, final int selectedPage);
	}
}
