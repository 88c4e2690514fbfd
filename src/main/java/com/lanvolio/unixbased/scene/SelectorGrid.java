/*
 * Shows the start menu: six grid buttons, each tagged with a menu id that a click passes to Main
 * as selectedIndex, plus two banner buttons that open a link and the phone dialer. onCreate
 * initialises the native Dra library and the DraConnectionManager singleton, and onDestroy
 * releases both and exits the app. Each resume rebinds the buttons and registers a listener that
 * saves loaded or updated devices to DeviceDatabase2. It then opens Main for a parked push event
 * and restarts the manager's background process with the stored token-change time. Back must be
 * pressed twice within two seconds to leave.
 */
package com.lanvolio.unixbased.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import app.connection.ConnectionConfig;
import app.ui.DisplayGlobals;
import app.ui.UiCompat;
import activity.BaseActivity;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.utils.DSApplication;

public class SelectorGrid extends BaseActivity {
    /**
     * Grid slots in fill order; bindMenuButton takes them one by one through buttonIndex, so at
     * most six buttons can be bound.
     */
    private static final int[] buttonIds = {R.id.selector_grid_btn_11, R.id.selector_grid_btn_12, R.id.selector_grid_btn_21,
            R.id.selector_grid_btn_22, R.id.selector_grid_btn_31, R.id.selector_grid_btn_32};
    /**
     * Next free slot in buttonIds; bindMenuButtons resets it to 0 before each rebind.
     */
    private int buttonIndex = 0;
    /**
     * True during the two seconds after a first back press; onMainMessage clears it when the
     * delayed message arrives.
     */
    private boolean exitPending = false;
    private DraConnectionManager draManager = null;
    private final View.OnClickListener clickListener = view -> onMenuClicked(view);
    /**
     * Both callbacks store the device with false as the second argument, so loaded and updated
     * devices are saved the same way.
     */
    private final DraConnectionManager.DeviceEventListener deviceListener = new DraConnectionManager.DeviceEventListener() {
        @Override
        public void onDeviceLoaded(ConnectionConfig config) {
            DeviceDatabase2.saveDevice(config, false);
        }

        @Override
        public void onDeviceUpdated(ConnectionConfig config) {
            DeviceDatabase2.saveDevice(config, false);
        }
    };

    private void openPlayback() {
        // Only acts when a push event is parked. Main opens that event itself, because
        // Main.onResume consumes the pending push before it reads the intent.
        if (PlaylistStore.getPendingPush() == null) {
            return;
        }
        Intent intent = new Intent(getBaseContext(), Main.class);
        // 2 is the playback menu id; no eventData extra is added, so Main depends on the parked
        // push and not on the intent.
        intent.putExtra("selectedIndex", 2);
        startActivity(intent);
        overridePendingTransition(R.anim.stay, R.anim.stay);
    }

    private void refreshTokenTime() {
        // The value is 0 when the preference has never been written.
        long time = SettingsPrefs.getSettings(getBaseContext()).getLong("fcmTokenChangedTime", 0L);
        draManager.setTokenUpdateTime(time);
        // Runs on every resume, after the time is set, so the background process starts with the
        // latest stored value.
        draManager.startBackgroundProcess();
    }

    private void bindMenuButtons() {
        buttonIndex = 0;
        // These menu ids must match Main.showMenu: 1 live, 2 playback, 3 event log, 4 gallery, 5
        // settings, 6 manual. The grid order differs from the id order.
        bindMenuButton(R.drawable.selection_live_image, 1, "l10n_selector_live_menu", "l10n_selector_live_desc");
        bindMenuButton(R.drawable.selection_playback_image, 2, "l10n_selector_playback_menu", "l10n_selector_playback_desc");
        bindMenuButton(R.drawable.selection_gallery_image, 4, "l10n_selector_gallery_menu", "l10n_selector_gallery_desc");
        bindMenuButton(R.drawable.selection_log_image, 3, "l10n_selector_eventlog_menu", "l10n_selector_eventlog_desc");
        bindMenuButton(R.drawable.selection_manual_image, 6, "l10n_selector_manual_menu", "l10n_selector_manual_desc");
        bindMenuButton(R.drawable.selection_setting_image, 5, "l10n_selector_setting_menu", "l10n_selector_setting_desc");
        // Any leftover slots are bound with icon 0, id 0 and empty texts and then hidden, because
        // bindMenuButton makes every slot it binds visible.
        while (buttonIndex < buttonIds.length) {
            bindMenuButton(0, 0, "", "").setVisibility(View.INVISIBLE);
        }
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.title_text)).setText(Localizer.translate("l10n_selector_title"));
        ImageButton bannerLinkButton = findViewById(R.id.banner_upper);
        bannerLinkButton.setVisibility(View.VISIBLE);
        bannerLinkButton.setOnClickListener(view -> openBannerLink(view));
        ImageButton bannerPhoneButton = findViewById(R.id.banner_lower);
        bannerPhoneButton.setVisibility(View.VISIBLE);
        bannerPhoneButton.setOnClickListener(view -> dialBannerPhone(view));
        bindMenuButtons();
    }

    private void openBannerLink(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The link and phone number come from string resources; FLAG_ACTIVITY_NEW_TASK starts the
        // receiving app in its own task.
        intent.setData(Uri.parse(getString(R.string.banner_link)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void dialBannerPhone(View view) {
        String phone = "tel:" + getString(R.string.banner_phone_number);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(phone));
        startActivity(intent);
    }

    private void onMenuClicked(View view) {
        // Only views bound through bindMenuButton use this listener, so the tag is always an
        // Integer menu id.
        int menuIndex = (Integer) view.getTag();
        Intent intent = new Intent(getBaseContext(), Main.class);
        intent.putExtra("selectedIndex", menuIndex);
        startActivity(intent);
    }

    private View bindMenuButton(int iconResId, int menuIndex, String nameKey, String descKey) {
        // The post-increment takes the current slot and advances. Calling this more times than
        // buttonIds has entries throws ArrayIndexOutOfBoundsException.
        View view = findViewById(buttonIds[buttonIndex++]);
        view.setTag(menuIndex);
        view.setOnClickListener(clickListener);
        // Visibility is restored here because bindMenuButtons may have hidden this slot on an
        // earlier pass.
        view.setVisibility(View.VISIBLE);
        ((ImageView) view.findViewById(R.id.icon_image)).setImageResource(iconResId);
        ((TextView) view.findViewById(R.id.name_text)).setText(Localizer.translate(nameKey));
        ((TextView) view.findViewById(R.id.desc_text)).setText(Localizer.translate(descKey));
        return view;
    }

    @Override
    protected void onMainMessage(Message message) {
        switch (message.what) {
            // This is the delayed message posted by onKeyUp; clearing exitPending ends the window
            // in which a second back press exits.
            case 33541376:
                exitPending = false;
                return;
            default:
        }
    }

    @Override
    public void closeActivity() {
        // Here closing means opening a parked push in Main, not closing this menu.
        openPlayback();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_selector_grid);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);
        UiCompat.setLightStatusBar(this, false);
        // With an invalid state the app is restarted and this activity finishes. The early return
        // skips draInit and leaves draManager null.
        if (isStateInvalid()) {
            restartApp();
            finish();
            return;
        }
        // The native library is initialised before the manager instance is obtained; onDestroy
        // calls draExit and releases the manager.
        Dra2JniLib.draInit();
        draManager = DraConnectionManager.getInstance(getBaseContext());
        DSApplication application = app;
        if (application != null) {
            Activity activity = application.getActivity();
            // If the application's current activity is the Intro screen, it is finished, leaving
            // this menu in its place.
            if (activity instanceof Intro) {
                activity.finish();
            }
        }
        initHandlers(false);
        setupViews();
        // An active connection opens Main on the live menu (id 1). Main's openFromIntent then
        // pushes a player for that connection over the device list.
        if (PlaylistStore.getActive() != null) {
            Intent intent = new Intent(getBaseContext(), Main.class);
            intent.putExtra("selectedIndex", 1);
            startActivity(intent);
            overridePendingTransition(R.anim.stay, R.anim.stay);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not set when onCreate finished early
        if (draManager != null) {
            draManager.release();
        }
        Dra2JniLib.draExit();
        DSApplication application = app;
        if (application != null) {
            // Runs after the manager and native library are released, so destroying this menu ends
            // the app.
            application.exitApp(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The first back press sets exitPending, shows a toast and posts the reset message for
        // 2000 ms later. A second press within that window goes to the base handling; after the
        // reset, the next press starts the cycle again.
        if (keyCode == KeyEvent.KEYCODE_BACK && !exitPending) {
            exitPending = true;
            DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_press_back_for_exit"), Toast.LENGTH_SHORT);
            mainHandler.sendEmptyMessageDelayed(33541376, 2000L);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again on every resume, before refreshTokenTime starts the manager's
        // background process.
        draManager.setDeviceListener(deviceListener);
        // Rebinding reapplies the translated texts and resets each button's visibility on every
        // resume.
        bindMenuButtons();
        openPlayback();
        refreshTokenTime();
    }
}
