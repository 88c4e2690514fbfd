/*
 * Manages push notification preferences. Below Android O, the check boxes are bound to
 * SharedPreferences keys and each toggle writes its key and enables or disables dependent
 * controls. On O and later, onResume copies the app's notification channel state into the boxes
 * and sends their clicks to the channel settings screen. Quiet-hours start and end are stored as
 * time-of-day millis and edited through TimePickerDialog. Choosing a ringtone goes through a
 * storage permission check that either opens the picker directly or routes through mainHandler
 * messages, the permission result and explanation dialogs.
 */
package com.lanvolio.unixbased.scene.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvolio.dvrsecuritysolutions2.R;

import activity.BaseActivity;
import activity.CommonUtils;

import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import app.ui.DisplayGlobals;
import app.ui.DsConverter;
import app.ui.UiCompat;

import java.util.ArrayList;

public class NotificationSetting extends BaseActivity {

	/**
	 * Walks the system cursor of notification sounds, pairing each row's title with the URI at the
	 * same cursor position. Titles or URIs may come back null, and the callers handle both.
	 */
	public static ArrayList<RingtoneItem> loadRingtones(final Context context)
	{
		ArrayList<RingtoneItem> ringtoneList = new ArrayList<>();
		RingtoneManager manager = new RingtoneManager(context);
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = manager.getCursor();
		while (cursor.moveToNext()) {
			RingtoneItem item = new RingtoneItem();
			item.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			item.uri = manager.getRingtoneUri(cursor.getPosition());
			ringtoneList.add(item);
		}
		return ringtoneList;
	}

	private CheckBox receivePushCheck;
	private CheckBox preventPushCheck;
	private CheckBox ringtoneCheck;
	private CheckBox vibrationCheck;
	private Button ringtoneButton;

	private Button notiDisallowedButton;
	private TextView notiDisallowedText;
	private Button preventStartButton;
	private Button preventEndButton;
	/**
	 * Filled by showRingtonePicker in the same order as the list adapter, so a tapped list
	 * position indexes this list directly.
	 */
	private ArrayList<RingtoneItem> ringtoneItems = null;
	private RingtoneItem selectedRingtone = null;

	/**
	 * Set only by the settings button of the forced permission dialog; the dismiss listener reads
	 * it to decide whether to open app settings.
	 */
	private boolean permissionDialogConfirmed = false;

	/**
	 * Binds views that exist on every API level. Stored quiet hours default to 23:00 for start and
	 * 06:00 for end.
	 */
	private void bindViews() {
		SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
		long preventStart = settings.getLong("preventStart", DsConverter.timeOfDayMillis(false, 23, 0, 0));
		long preventEnd = settings.getLong("preventEnd", DsConverter.timeOfDayMillis(false, 6, 0, 0));

		// Buttons
		ImageButton backButton = findViewById(R.id.back_btn);
		backButton.setOnClickListener(v -> onBackClicked(v));

		// Labels
		receivePushCheck = findViewById(R.id.receive_push_check);
		receivePushCheck.setText(Localizer.translate("l10n_receive_push"));
		ringtoneCheck = findViewById(R.id.ringtone_check);
		ringtoneCheck.setText(Localizer.translate("l10n_use_ringtone"));
		vibrationCheck = findViewById(R.id.vibration_check);
		vibrationCheck.setText(Localizer.translate("l10n_use_vibration"));
		ringtoneButton = findViewById(R.id.ringtone_btn);
		ringtoneButton.setText(Localizer.translate("l10n_ringtone_def"));

		// Checkboxes
		preventPushCheck = findViewById(R.id.prevent_push_check);
		preventPushCheck.setText(Localizer.translate("l10n_use_prevent_push"));
		// The box is checked before its listener is attached, so loading the stored value does not
		// write it back or toggle the time buttons.
		preventPushCheck.setChecked(settings.getBoolean("usePrevent", false));
		preventPushCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onPreventToggled(settings, buttonView, isChecked));

		preventStartButton = findViewById(R.id.prevent_start_btn);
		preventStartButton.setText(CommonUtils.formatTime(getBaseContext(), false, preventStart));
		preventStartButton.setOnClickListener(v -> onPreventStartClicked(v));

		preventEndButton = findViewById(R.id.prevent_end_btn);
		preventEndButton.setText(CommonUtils.formatTime(getBaseContext(), false, preventEnd));
		preventEndButton.setOnClickListener(v -> onPreventEndClicked(v));

		// Texts
		notiDisallowedText = findViewById(R.id.noti_disallowed_text);
		notiDisallowedText.setText(Localizer.translate("l10n_noti_disallowed"));

		notiDisallowedButton = findViewById(R.id.noti_disallowed_btn);
		notiDisallowedButton.setText(Localizer.translate("l10n_to_setting"));
		notiDisallowedButton.setOnClickListener(v -> onNotiDisallowedClicked(v));
	}

	private void onBackClicked(View v) {
		finish();
	}

	/**
	 * Persists usePrevent and enables both time buttons to match. It does not consult allowFcm;
	 * updateEnabledStates applies that rule.
	 */
	private void onPreventToggled(SharedPreferences settings, CompoundButton buttonView, boolean isChecked) {
		settings.edit().putBoolean("usePrevent", isChecked).apply();
		preventStartButton.setEnabled(isChecked);
		preventEndButton.setEnabled(isChecked);
	}

	private void onPreventStartClicked(View v) {
		showPreventStartPicker();
	}

	private void onPreventEndClicked(View v) {
		showPreventEndPicker();
	}

	/**
	 * Below O, notifications can only be changed on the app's settings page; from O on, the
	 * notification settings screen is opened.
	 */
	private void onNotiDisallowedClicked(View v) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			openAppSettings();
		} else {
			openNotificationSettings();
		}
	}

	/**
	 * Used only below O. Each box is set from its key before its listener is attached, then the
	 * enabled states and ringtone label are derived from the loaded values.
	 */
	private void bindPreferences() {
		// Group check boxes
		SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
		boolean allowFcm = settings.getBoolean("allowFcm", true);

		receivePushCheck.setChecked(allowFcm);
		receivePushCheck.setOnCheckedChangeListener((v, isChecked) -> onAllowFcmToggled(settings, v, isChecked));
		ringtoneCheck.setChecked(settings.getBoolean("useRingtone", true));
		ringtoneCheck.setOnCheckedChangeListener((v, isChecked) -> onRingtoneToggled(v, isChecked));
		vibrationCheck.setChecked(settings.getBoolean("useVibration", true));
		vibrationCheck.setOnCheckedChangeListener((v, isChecked) -> onVibrationToggled(v, isChecked));
		ringtoneButton.setOnClickListener(v -> onRingtoneButtonClicked(v));

		// Group settings
		updateEnabledStates(allowFcm);

		// Set buttons' labels
		updateRingtoneLabel();
	}

	/**
	 * Called from onResume only on O and later, where getNotificationChannel exists. Without a
	 * matching channel, the views keep whatever state they already had.
	 */
	private void refreshChannelState() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}

		NotificationChannel channel = nm.getNotificationChannel(CommonUtils.notifyChannelId(getBaseContext()));
		if (channel != null) {
			// Notification enabled?
			boolean isEnabled = nm.areNotificationsEnabled();
			if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
				isEnabled = false;
			}

			// Make sure allowFcm is set.
			SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
			// With a channel present, allowFcm is stored as true regardless of the box, so other
			// readers of the key see push enabled.
			if (!settings.getBoolean("allowFcm", false)) {
				settings.edit().putBoolean("allowFcm", true).apply();
			}

			// Ringtone / Vibration
			Uri soundUri = channel.getSound();
			if (soundUri != null && !soundUri.toString().isEmpty()) {
				ringtoneCheck.setChecked(true);
			}
			vibrationCheck.setChecked(channel.shouldVibrate());

			// The sound comes from the channel here, so the in-app ringtone chooser is hidden.
			ringtoneButton.setVisibility(View.GONE);

			// Receive push
			receivePushCheck.setChecked(isEnabled);
			// From here on, clicks open the channel settings. The boxes still toggle visually, and
			// the next onResume resets them from the channel.
			receivePushCheck.setOnClickListener(v -> onChannelRowClicked(v));

			// Ringtone / Vibration
			ringtoneCheck.setChecked(channel.getSound() != null);
			ringtoneCheck.setOnClickListener(v -> onChannelRowClicked(v));
			vibrationCheck.setChecked(channel.shouldVibrate());
			vibrationCheck.setOnClickListener(v -> onChannelRowClicked(v));
			ringtoneButton.setOnClickListener(v -> onSoundRowClicked(v));
		}
	}

	/**
	 * allowFcm gates every dependent control. With allowFcm true, ringtone unchecked and quiet
	 * hours checked, the ringtone button is disabled and both time buttons are enabled. With
	 * allowFcm false, all of them are disabled whatever their own boxes say.
	 */
	private void updateEnabledStates(boolean allowFcm) {
		boolean usePrevent = preventPushCheck.isChecked();
		boolean useRingtone = ringtoneCheck.isChecked();

		ringtoneCheck.setEnabled(allowFcm);
		vibrationCheck.setEnabled(allowFcm);
		ringtoneButton.setEnabled(allowFcm && useRingtone);
		preventPushCheck.setEnabled(allowFcm);
		preventStartButton.setEnabled(allowFcm && usePrevent);
		preventEndButton.setEnabled(allowFcm && usePrevent);
	}

	/**
	 * A stored name wins; without one, the default label is shown.
	 */
	private void updateRingtoneLabel() {
		SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
		String name = settings.getString("ringtoneName", null);
		if (name != null) {
			ringtoneButton.setText(name);
		} else {
			ringtoneButton.setText(Localizer.translate("l10n_setting_ringtone_def"));
		}
	}

	/**
	 * Granted permission opens the picker at once. Otherwise, if permissionStorage is false, the
	 * system request is made via message 5. If it is true, an explanation dialog is shown instead.
	 */
	private void checkStoragePermission() {
		SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
		boolean permissionStorage = settings.getBoolean("permissionStorage", false);

		int grantResult = UiCompat.getPermissionStatus(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (grantResult == PackageManager.PERMISSION_GRANTED) {
			showRingtonePicker();
		} else {
			if (!permissionStorage) {
				// Request system permissions.
				mainHandler.sendEmptyMessage(5);
			} else {
				boolean isForced = grantResult != 1;
				showPermissionDialog(isForced, 5, Localizer.translate("l10n_permission_desc_ringtone"));
			}
		}
	}

	/**
	 * Fills the adapter in the same order as ringtoneItems so positions line up. The dialog cannot
	 * be cancelled, so one of its two buttons always runs and restores the status bar colour
	 * dimmed here.
	 */
	private void showRingtonePicker() {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), R.layout.item_simple_text);

		ringtoneItems = loadRingtones(getBaseContext());
		for (int i = 0; i < ringtoneItems.size(); i++) {
			String title = ringtoneItems.get(i).title;
			// A sound without a title is listed under the default label, keeping positions
			// aligned.
			if (title == null) {
				adapter.add(Localizer.translate("l10n_setting_ringtone_def"));
			} else {
				adapter.add(title);
			}
		}

		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSelector(R.color.list_selector);
		listView.setOnItemClickListener((parent, view, position, id) -> onRingtoneItemSelected(parent, view, position, id));

		new AlertDialog.Builder(this)
				.setTitle(Localizer.translate("l10n_setting_ringtone_select"))
				.setView(listView)
				.setPositiveButton(Localizer.translate("l10n_okay"), (dlgInterface, which) -> onRingtoneConfirmed(dlgInterface, which))
				.setNegativeButton(Localizer.translate("l10n_cancel"), (dlgInterface, which) -> onRingtoneCancelled(dlgInterface, which))
				.setCancelable(false)
				.show();
		UiCompat.setStatusBarColorRes(this, R.color.indicator_color_dimmed);
	}

	/**
	 * Plays a preview of the tapped sound; nothing is stored until OK.
	 */
	private void onRingtoneItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selectedRingtone = ringtoneItems.get(position);
		if (selectedRingtone.uri != null) {
			Ringtone ringtone = RingtoneManager.getRingtone(getBaseContext(), selectedRingtone.uri);
			if (ringtone != null) {
				ringtone.play();
			}
		}
	}

	/**
	 * Without a tap, only the label is refreshed. A null title passed to putString removes
	 * ringtoneName, so the label falls back to the default. A null URI is stored as an empty
	 * string.
	 */
	private void onRingtoneConfirmed(DialogInterface dlgInterface, int which) {
		if (selectedRingtone != null) {
			SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
			settings.edit()
					.putString("ringtoneName", selectedRingtone.title)
					.putString("ringtoneUri", selectedRingtone.uri != null ? selectedRingtone.uri.toString() : "")
					.apply();
			setResult(RESULT_OK);
		}

		updateRingtoneLabel();
		UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);
		dlgInterface.dismiss();
	}

	private void onRingtoneCancelled(DialogInterface dlgInterface, int which) {
		UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);
		dlgInterface.dismiss();
	}

	/**
	 * The picker starts at the time on the button label. That label was written by formatTime or
	 * formatHourMinute, so parseTime must accept both formats.
	 */
	private void showPreventStartPicker() {
		SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
		boolean use24h = settings.getBoolean("show24hForCalendar", true);

		try {
			String buttonText = preventStartButton.getText().toString();
			int[] time = CommonUtils.parseTime(buttonText);

			TimePickerDialog dialog = new TimePickerDialog(this, (view, hour, minute) -> onPreventStartPicked(settings, view, hour, minute), time[0], time[1], use24h);
			dialog.show();
		} catch (IndexOutOfBoundsException | NumberFormatException ex) {
			// An unreadable label only logs the exception; no picker appears and nothing is saved.
			ex.printStackTrace();
		}
	}

	/**
	 * Picking 22:30 stores timeOfDayMillis(false, 22, 30, 0) under preventStart and relabels the
	 * button from the picked values.
	 */
	private void onPreventStartPicked(SharedPreferences settings, TimePicker picker, int hour, int minute) {
		long millis = DsConverter.timeOfDayMillis(false, hour, minute, 0);
		settings.edit().putLong("preventStart", millis).apply();

		String label = CommonUtils.formatHourMinute(getBaseContext(), hour, minute);
		preventStartButton.setText(label);
	}

	private void showPreventEndPicker() {
		SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
		boolean use24h = settings.getBoolean("show24hForCalendar", true);

		try {
			String buttonText = preventEndButton.getText().toString();
			int[] time = CommonUtils.parseTime(buttonText);

			TimePickerDialog dialog = new TimePickerDialog(this, (view, hour, minute) -> onPreventEndPicked(settings, view, hour, minute), time[0], time[1], use24h);
			dialog.show();
		} catch (IndexOutOfBoundsException | NumberFormatException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow as onPreventStartPicked, but for preventEnd and its button.
	 */
	private void onPreventEndPicked(SharedPreferences settings, TimePicker picker, int hour, int minute) {
		// Save
		long millis = DsConverter.timeOfDayMillis(false, hour, minute, 0);
		settings.edit().putLong("preventEnd", millis).apply();

		String label = CommonUtils.formatHourMinute(getBaseContext(), hour, minute);
		preventEndButton.setText(label);
	}

	private void setTitleText() {
		TextView textView = findViewById(R.id.title_text);
		textView.setText(Localizer.translate("l10n_push_setting"));
	}

	/**
	 * The forced form offers settings or cancel and opens app settings only if settings was
	 * chosen. The other form has just OK, and dismissing it by any route posts msg;
	 * checkStoragePermission passes 5, so the system permission request follows.
	 */
	@SuppressLint("NewApi")
	private void showPermissionDialog(boolean requestAgain, final int msg, final String message) {
		// Reset first so a choice made in an earlier dialog cannot trigger this one's dismiss
		// action.
		permissionDialogConfirmed = false;
		if (requestAgain) {
			new AlertDialog.Builder(this)
					.setTitle(Localizer.translate("l10n_permission_title"))
					.setMessage(message)
					.setPositiveButton(Localizer.translate("l10n_to_setting"), (dlgInterface, which) -> onPermissionSettingsConfirmed(dlgInterface, which))
					.setNegativeButton(Localizer.translate("l10n_cancel"), (dlgInterface, which) -> onPermissionDialogCancelled(dlgInterface, which))
					.setOnDismissListener(dlgInterface -> onPermissionDialogDismissed(dlgInterface))
					.show();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(Localizer.translate("l10n_permission_title"))
					.setMessage(message)
					.setPositiveButton(Localizer.translate("l10n_okay"), (dlgInterface, which) -> dismissDialog6(dlgInterface, which))
					.setOnDismissListener(dlgInterface -> sendMessageOnDismiss(msg, dlgInterface))
					.show();
		}
	}

	private void onPermissionSettingsConfirmed(DialogInterface dlgInterface, int which) {
		permissionDialogConfirmed = true;
		dlgInterface.dismiss();
	}

	private static void onPermissionDialogCancelled(DialogInterface dlgInterface, int which) {
		dlgInterface.dismiss();
	}

	/**
	 * Dismissal also follows cancel and back presses, so the flag separates the settings choice
	 * from the rest.
	 */
	private void onPermissionDialogDismissed(DialogInterface dlgInterface) {
		if (permissionDialogConfirmed) {
			mainHandler.sendEmptyMessage(6);
		}
	}

	private static void dismissDialog6(DialogInterface dlgInterface, int which) {
		dlgInterface.dismiss();
	}

	private void sendMessageOnDismiss(final int msg, DialogInterface dlgInterface) {
		mainHandler.sendEmptyMessage(msg);
	}

	/**
	 * If the state is invalid, the app restarts and the method returns before any handler or view
	 * is set up. Handlers are initialised before bindViews so messages posted later have a target.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notification);
		DisplayGlobals.lockOrientation(this);
		UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);

		if (isStateInvalid()) {
			restartApp();
			return;
		}

		initHandlers(false);
		bindViews();
		setTitleText();

		// From O on, the boxes are driven by refreshChannelState in onResume instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			bindPreferences();
		}
	}

	/**
	 * Runs on every return to the screen, so changes made in the system settings show up at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		boolean enabled = UiCompat.isNotificationEnabled(getBaseContext());
		notiDisallowedText.setVisibility(enabled ? View.GONE : View.VISIBLE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiDisallowedButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
		} else {
			// On O and later the button stays visible as the way into the channel settings, even
			// while notifications are allowed.
			notiDisallowedButton.setVisibility(View.VISIBLE);

			// Sync the check boxes with the channel settings.
			refreshChannelState();
		}
	}

	/**
	 * Only results for request code 214 are handled. A granted storage permission opens the
	 * ringtone picker; a denial shows a toast and closes the screen.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 214) {
			// Bounded by the shorter array so a length mismatch cannot index past either.
			for (int i = 0, cnt = Math.min(permissions.length, grantResults.length); i < cnt; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];
				Log.i("3R_Setting", permission + " permission " + (grantResult == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

				if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						showRingtonePicker();
					} else {
						DisplayGlobals.showToast(getApplicationContext(), Localizer.translate("l10n_permission_denied"), Toast.LENGTH_LONG);
						Log.e("3R_Setting", "Read external storage permission denied");
						finish();
					}
				}
			}
		}
	}

	/**
	 * Messages can arrive after the activity has gone, hence the early return. What 5 asks for the
	 * storage permission, and what 6 opens the app settings page.
	 */
	@Override
	protected void onMainMessage(final Message msg) {
		if (isDestroyed()) {
			return;
		}

		switch (msg.what) {
		case 5:
			UiCompat.requestPermissions(NotificationSetting.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			break;
		case 6:
			openAppSettings();
			break;
		}
	}

	private void onChannelRowClicked(View v) {
		openChannelSettings();
	}

	private void onSoundRowClicked(View v) {
		openChannelSettings();
	}

	private void onRingtoneButtonClicked(View v) {
		checkStoragePermission();
	}

	private void onVibrationToggled(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
		settings.edit().putBoolean("useVibration", isChecked).apply();
	}

	private void onRingtoneToggled(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
		settings.edit().putBoolean("useRingtone", isChecked).apply();

		ringtoneButton.setEnabled(isChecked);
	}

	/**
	 * Saves the choice, recomputes the dependent controls and records a change time through
	 * PlaylistStore, as SettingInstaller does on save.
	 */
	private void onAllowFcmToggled(SharedPreferences settings, CompoundButton buttonView, boolean isChecked) {
		settings.edit().putBoolean("allowFcm", isChecked).apply();
		updateEnabledStates(isChecked);
		PlaylistStore.touchLastChangeTime();
	}

	/**
	 * One row of the ringtone list; either field may be null.
	 */
	private static class RingtoneItem {
		String title;
		Uri uri;
	}
}
