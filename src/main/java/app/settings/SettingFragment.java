/*
 * Shows settings as a list of rows and turns taps into dialogs, preference toggles or external
 * screens. buildItems fills the adapter in a fixed order with current on/off states. refreshItems
 * rebuilds the list after each toggle and on activation or resume while active. The color,
 * position and control-button dialogs share the dialog field as a guard: each opener returns while
 * it is set and every close handler clears it, so only one is open at a time. The notification row
 * branches on platform version, and below API 26 may ask for FCM consent first.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.scene.setting.NotificationSetting;
import com.lanvolio.unixbased.scene.setting.SettingInstaller;

import activity.BaseFragment;
import activity.CommonUtils;

import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;

import app.settings.SettingAdapter.SettingItem;

import app.ui.DisplayGlobals;
import app.ui.UiCompat;

public class SettingFragment extends BaseFragment
{
	private SettingAdapter adapter;
	private AlertDialog dialog;
	/**
	 * Raised to PlaylistStore's last active time in activate and onResume whenever that time is
	 * newer.
	 */
	private long lastRefreshTime = PlaylistStore.getLastActiveTime();

	private void showControlButtonDialog()
	{
		final Context context = getContext();

		if(context == null)
		{
			return;
		}

		// Another settings dialog is already showing; only that dialog's close handlers clear the
		// field.
		if(dialog != null)
		{
			return;
		}

		View view = View.inflate(context, R.layout.popup_control_buttons, null);

		TextView liveButtonsText = view.findViewById(R.id.live_buttons_1_text);
	    TextView playButtonsText = view.findViewById(R.id.play_buttons_text);

	    liveButtonsText.setText(Localizer.translate("l10n_setting_live_button_text"));
	    playButtonsText.setText(Localizer.translate("l10n_setting_play_button_text"));

		ViewGroup liveButtons1Layer = view.findViewById(R.id.live_buttons_1_layer);
		ViewGroup liveButtons2Layer = view.findViewById(R.id.live_buttons_2_layer);
		ViewGroup liveButtons3Layer = view.findViewById(R.id.live_buttons_3_layer);
		ViewGroup playButtons1Layer = view.findViewById(R.id.play_buttons_1_layer);
		ViewGroup playButtons2Layer = view.findViewById(R.id.play_buttons_2_layer);

		// Live buttons fill three rows over index ranges 0-4, 4-8 and 8-12, and play buttons fill
		// two rows over 0-4 and 4-8.
		final ControlOrderManager controlOrderManager = new ControlOrderManager(context);
		controlOrderManager.addLiveButtons(liveButtons1Layer, 0, 4);
		controlOrderManager.addLiveButtons(liveButtons2Layer, 4, 8);
		controlOrderManager.addLiveButtons(liveButtons3Layer, 8, 12);
		controlOrderManager.addPlayButtons(playButtons1Layer, 0, 4);
		controlOrderManager.addPlayButtons(playButtons2Layer, 4, 8);

		final int width = (int)DisplayGlobals.dpToPx(320);
		final SettingFragment fragment = this;
		// The field is assigned the shown dialog inside this expression, before its window is
		// resized. The lambdas' dialog parameter shadows the field, so the handlers receive the
		// framework's DialogInterface.
		Window window = (dialog = new AlertDialog.Builder(getActivity())
				.setTitle(Localizer.translate("l10n_setting_control_button"))
				.setView(view)
				.setPositiveButton(Localizer.translate("l10n_okay"),
						(dialog, which) -> fragment.onControlOk(controlOrderManager, context, dialog, which))
				.setNegativeButton(Localizer.translate("l10n_cancel"),
						(dialog, which) -> fragment.onControlNegative(controlOrderManager, dialog, which))
				.setOnCancelListener(dialog -> fragment.onControlCancel(dialog))
				.setCancelable(true)
				.show())
				.getWindow();

		if(window != null)
		{
			// -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so only the width is fixed at 320dp.
			window.setLayout(width, -2);
		}
	}

	private void openInstaller()
	{
		Intent intent = new Intent(getContext(), SettingInstaller.class);
		launchIntent(intent);
	}

	private void openNotificationSettings()
	{
        // From API 26 the system's per-app notification screen opens. Earlier versions use the
        // in-app screen, but only after the user has allowed FCM.
        if (Build.VERSION.SDK_INT < 26)
        {
	    	final Context context = getContext();

	    	if(context == null)
	    	{
	    		return;
	    	}

    	    // Without consent, showFcmDialog asks first. A yes stores allowFcm and calls back
    	    // here, and this time the in-app NotificationSetting screen opens.
    	    if(SettingsPrefs.getSettings(context).getBoolean("allowFcm", false))
	    	{
		        Intent intent  = new Intent(getContext(), NotificationSetting.class);
		        launchIntent(intent);
	    	}
	    	else
	    	{
	    		showFcmDialog();
	    	}
        }
        else
        {
	        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);

	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	        // This extra names the package whose notification settings the system screen shows.
	        intent.putExtra("android.provider.extra.APP_PACKAGE", getAppPackage());
        	launchIntent(intent);
        }
	}

	private void showPositionDialog()
	{
		// Same single-dialog guard as the other pickers, but checked before the context here.
		if(dialog != null)
		{
			return;
		}

		final Context context = getContext();

		if(context == null)
		{
			return;
		}

		final PosPickerPopup panel = new PosPickerPopup(context);
		final int width = (int) DisplayGlobals.dpToPx(320);
		final int height = (int) DisplayGlobals.dpToPx(560);
		final SettingFragment fragment = this;

		Window window = (dialog = new AlertDialog.Builder(getActivity())
				.setTitle(Localizer.translate("l10n_setting_pos"))
				.setView(panel.getRoot())
				.setPositiveButton(Localizer.translate("l10n_okay"),
						(dialog, which) -> fragment.onPositionOk(panel, context, dialog, which))
				.setNegativeButton(Localizer.translate("l10n_cancel"),
						(dialog, which) -> fragment.onPositionNegative(dialog, which))
				.setOnCancelListener(dialog -> fragment.onPositionCancel(dialog))
				.setCancelable(true)
				.show())
				.getWindow();

		if(window != null)
		{
			window.setLayout(width, height);
		}
	}

	private void showFcmDialog()
	{
		final Context context = getContext();

		if(context == null)
		{
			return;
		}

		final SettingFragment fragment = this;
		// Not cancelable and not stored in the dialog field, so the user must answer yes or no and
		// the single-dialog guard does not cover it.
		new AlertDialog.Builder(context)
			.setTitle(Localizer.translate("l10n_fcm_dialog_title"))
			.setMessage(Localizer.translateFormat("l10n_fcm_dialog_message",
					getString(R.string.app_name)))
			.setPositiveButton(Localizer.translate("l10n_yes"),
					(dialog, which) -> fragment.onFcmYes(context, dialog, which))
			.setNegativeButton(Localizer.translate("l10n_no"),
					(dialog, which) -> onFcmNo(dialog, which))
			.setCancelable(false)
			.show();
	}

	private void toggleAutoBackup()
	{
		final Context context = getContext();

		if(context == null)
		{
			return;
		}

		SharedPreferences settings = SettingsPrefs.getSettings(context);

		// An absent key counts as true, matching getToggleStatus, so the first tap writes false.
		final boolean originStatus = settings.getBoolean("useAutoDeviceBackup", true);

		settings.edit().putBoolean("useAutoDeviceBackup", !originStatus).apply();

		refreshItems();
	}

	private void toggleFwUpdateCheck()
	{
		final Context context = getContext();

		if(context == null)
		{
			return;
		}

		SharedPreferences settings = SettingsPrefs.getSettings(context);

		final boolean originStatus = settings.getBoolean("checkFwUpdateBackground", true);
		final boolean newStatus = !originStatus;

		// The preference is saved and the list refreshed before DraConnectionManager gets the new
		// value.
		settings.edit().putBoolean("checkFwUpdateBackground", newStatus).apply();
		refreshItems();

		DraConnectionManager.getInstance(getContext()).setFwCheckBackground(newStatus);
	}

	private void toggle24hCalendar()
	{
		final Context context = getContext();

		if(context == null)
		{
			return;
		}

		SharedPreferences settings = SettingsPrefs.getSettings(context);

		final boolean originStatus = settings.getBoolean("show24hForCalendar", true);

		settings.edit().putBoolean("show24hForCalendar", !originStatus).apply();

		refreshItems();
	}

	/**
	 * Reads the system notification state rather than a preference and records it in PlaylistStore
	 * on every rebuild. It returns null without a context, which hides the row's meta text.
	 */
	private String getNotificationStatus()
	{
		final Context context = getContext();

		if(context == null)
		{
			return null;
		}

		final boolean isEnabled = CommonUtils.canShowNotifications(context);
		PlaylistStore.setNotificationsAllowed(isEnabled);

		if(isEnabled)
		{
			return Localizer.translate("l10n_setting_on");
		}
		
		return Localizer.translate("l10n_setting_off");
	}

	/**
	 * Example: a key never written reads as true and shows the On text. After one toggle it stores
	 * false and shows Off.
	 */
	private String getToggleStatus(String key)
	{
		final Context context = getContext();

		if(context == null)
		{
			return null;
		}

		final boolean isEnabled = SettingsPrefs.getSettings(context).getBoolean(key, true);

		if(isEnabled)
		{
			return Localizer.translate("l10n_setting_on");
		}
		
		return Localizer.translate("l10n_setting_off");
	}

	private void setupList(final ViewGroup layout)
	{
		final ListView list = (ListView)layout.findViewById(R.id.listview);
		list.setAdapter(adapter);
		final SettingFragment fragment = this;
		list.setOnItemClickListener((parent, view, position, id) -> fragment.onItemSelected(parent, view, position, id));
	}

	/**
	 * Dispatches on the row's type code, not its position, so rows can be reordered in buildItems
	 * without changing this switch. Unknown types do nothing.
	 */
	private void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		SettingItem item = (SettingItem)adapter.getItem(position);

		switch(item.type)
		{
			case SettingItem.ITEM_COLOR:
			{
				showColorDialog();
				break;
			}
			case SettingItem.ITEM_POS:
			{
				showPositionDialog();
				break;
			}
			case SettingItem.ITEM_CONTROL_BUTTON:
			{
				showControlButtonDialog();
				break;
			}
			case SettingItem.ITEM_VERSION:
			{
				openMarket();
				break;
			}
			case SettingItem.ITEM_NOTIFICATION:
			{
				openNotificationSettings();
				break;
			}
			case SettingItem.ITEM_AUTO_BACKUP:
			{
				toggleAutoBackup();
				break;
			}
			case SettingItem.ITEM_FW_UPDATE_CHECK:
			{
				toggleFwUpdateCheck();
				break;
			}
			case SettingItem.ITEM_24HOUR_CALENDAR:
			{
				toggle24hCalendar();
				break;
			}
			case SettingItem.ITEM_INSTALL:
			{
				openInstaller();
				break;
			}
		}
	}

	/**
	 * Each dialog's three close paths all clear the field so the next opener is not blocked. Only
	 * the positive button persists the panel's choices.
	 */
	private void onColorDialogOk(ColorPickerPanel panel, Context context, DialogInterface dialog, int which)
	{
		panel.saveColors(context);
		dialog.dismiss();
		this.dialog = null;
	}

	private void onColorDialogNegative(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		this.dialog = null;
	}

	private void onColorDialogCancel(DialogInterface dialog)
	{
		dialog.dismiss();
		this.dialog = null;
	}

	private void onControlOk(ControlOrderManager controlOrderManager, Context context, DialogInterface dialog, int which)
	{
		// save runs before reset; the negative button resets without saving.
		controlOrderManager.save(context);
		controlOrderManager.reset();
		dialog.dismiss();
		this.dialog = null;
	}

	private void onControlNegative(ControlOrderManager controlOrderManager, DialogInterface dialog, int which)
	{
		controlOrderManager.reset();
		dialog.dismiss();
		this.dialog = null;
	}

	private void onControlCancel(DialogInterface dialog)
	{
		dialog.dismiss();
		this.dialog = null;
	}

	private void onPositionOk(PosPickerPopup panel, Context context, DialogInterface dialog, int which)
	{
		panel.savePreferences(context);
		dialog.dismiss();
		this.dialog = null;
	}

	private void onPositionNegative(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		this.dialog = null;
	}

	private void onPositionCancel(DialogInterface dialog)
	{
		dialog.dismiss();
		this.dialog = null;
	}

	private void onFcmYes(Context context, DialogInterface dialog, int which)
	{
		// Consent is stored before reopening, so on versions below 26 the second
		// openNotificationSettings call takes the allowed branch.
		SettingsPrefs.getSettings(context).edit().putBoolean("allowFcm", true).apply();
		dialog.dismiss();
		openNotificationSettings();
	}

	private static void onFcmNo(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

	private void openMarket()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The market scheme is handled by an installed store app, and the package name selects the
		// listing.
		intent.setData(Uri.parse("market://details?id=" + getAppPackage()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent(intent);
	}

	private void refreshItems()
	{
		// Clearing before rebuilding keeps rows from being duplicated. notifyDataSetChanged then
		// redraws the list with the new on/off texts.
		adapter.clear();
		buildItems();
		adapter.notifyDataSetChanged();
	}

	private void buildItems()
	{
		// Rows are added in display order. The version row comes last and is added only when a
		// context exists and the package lookup succeeds.
		SettingItem item = new SettingItem(SettingItem.ITEM_COLOR);
		item.label = Localizer.translate("l10n_setting_color");
		adapter.add(item);

		item = new SettingItem(SettingItem.ITEM_POS);
		item.label = Localizer.translate("l10n_setting_pos");
		adapter.add(item);

		item = new SettingItem(SettingItem.ITEM_CONTROL_BUTTON);
		item.label = Localizer.translate("l10n_setting_control_button");
		adapter.add(item);

		item = new SettingItem(SettingItem.ITEM_24HOUR_CALENDAR);
		item.label = Localizer.translate("l10n_setting_24hour_calendar");
		item.meta = getToggleStatus("show24hForCalendar");
		adapter.add(item);

		item = new SettingItem(SettingItem.ITEM_AUTO_BACKUP);
		item.label = Localizer.translate("l10n_setting_use_auto_backup");
		item.meta = getToggleStatus("useAutoDeviceBackup");
		adapter.add(item);

		item = new SettingItem(SettingItem.ITEM_FW_UPDATE_CHECK);
		item.label = Localizer.translate("l10n_setting_fw_update_check");
		item.meta = getToggleStatus("checkFwUpdateBackground");
		adapter.add(item);

		item = new SettingItem(SettingItem.ITEM_NOTIFICATION);
		item.label = Localizer.translate("l10n_setting_notification");
		item.meta = getNotificationStatus();
		adapter.add(item);

		item = new SettingItem(SettingItem.ITEM_INSTALL);
		item.label = Localizer.translate("l10n_installer_info");
		adapter.add(item);

		try
		{
			// Rows added above stay in the adapter even if this returns early.
			final Context context = getContext();

			if(context == null)
			{
				return;
			}

			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			// Joins the version name and code with a dot: name 2.1 and code 45 give 2.1.45.
			String version = packageInfo.versionName + "." + UiCompat.getVersionCodeLong(packageInfo);
			item = new SettingItem(SettingItem.ITEM_VERSION);
			item.label = Localizer.translate("l10n_version");
			item.meta = version;
			adapter.add(item);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	private void showColorDialog()
	{
		if(dialog != null)
		{
			return;
		}

		final Context context = getContext();

		if(context == null)
		{
			return;
		}

		// The panel reads saved values when constructed, so each opening starts from the last
		// saved choice.
		final ColorPickerPanel panel = new ColorPickerPanel(context);
		final int width = (int) DisplayGlobals.dpToPx(320);
		final int height = (int) DisplayGlobals.dpToPx(560);
		final SettingFragment fragment = this;
		Window window = (dialog = new AlertDialog.Builder(getActivity())
				.setTitle(Localizer.translate("l10n_setting_color"))
				.setView(panel.getView())
				.setPositiveButton(Localizer.translate("l10n_okay"),
						(dialog, which) -> fragment.onColorDialogOk(panel, context, dialog, which))
				.setNegativeButton(Localizer.translate("l10n_cancel"),
						(dialog, which) -> fragment.onColorDialogNegative(dialog, which))
				.setOnCancelListener(dialog -> fragment.onColorDialogCancel(dialog))
				.setCancelable(true)
				.show())
				.getWindow();

		if(window != null)
		{
			// The color and position dialogs both use a fixed 320 by 560 dp window.
			window.setLayout(width, height);
		}
	}

	@Override
	public void activate()
	{
		super.activate();

		if(lastRefreshTime < PlaylistStore.getLastActiveTime())
		{
			lastRefreshTime = PlaylistStore.getLastActiveTime();
		}

		if(adapter != null)
		{
			// Rebuilding here picks up preference or permission changes made while the fragment
			// was inactive, for example in the system notification screen.
			refreshItems();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// An inactive fragment skips the refresh here and leaves it to activate.
		if(!active)
		{
			return;
		}

		if(lastRefreshTime < PlaylistStore.getLastActiveTime())
		{
			lastRefreshTime = PlaylistStore.getLastActiveTime();
		}

		// adapter stays null until initViews has run with a context.
		if(adapter != null)
		{
			refreshItems();
		}
	}

	@Override
	protected void initViews(ViewGroup root)
	{
		final Context context = getContext();

		if(context == null)
		{
			return;
		}

		titleText.setText(Localizer.translate("l10n_contents_title_setting"));
		// The adapter must exist before setupList binds it and buildItems fills it.
		adapter = new SettingAdapter(context);

		initHandlers(true);
		setupList(root);
		buildItems();
	}

	@Override
	public int getDefaultMode()
	{
		return 5;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_setting;
	}
}
