/*
 * Gives the app's activities a shared base: a main-thread Handler and an optional HandlerThread
 * worker, whose messages go to the overridable onMainMessage and onWorkerMessage hooks, plus a
 * permission flow that stores whether each permission was asked, a progress overlay, settings-page
 * launchers and a forced restart. touchBlocked is shared state: startActivityForResult sets it to
 * drop repeated launches and touches, and onResume or onActivityResult clear it. Subclasses must
 * call initHandlers before any send*Message call; otherwise the message is dropped with a printed
 * stack trace. onCreate acquires the DSApplication, and onDestroy releases it and posts 3439 to
 * the handlers.
 */
package activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.scene.Intro;
import com.lanvolio.unixbased.utils.DSApplication;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;

import app.ui.DisplayGlobals;
import app.ui.LogConfig;
import app.ui.UiCompat;

/**
 * Subclasses customise it by overriding the empty hooks onMainMessage, onWorkerMessage,
 * onPermissionResult and onPendingEvent.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Set in onCreate from getApplication(). It stays null if that cast throws; restartApp then
     * falls back to System.exit and onResume skips the cache check.
     */
    protected DSApplication app = null;
    /**
     * Created by initHandlers. workerHandler stays null unless useWorker was true, and the
     * sendWorker* calls then only print a stack trace.
     */
    protected Handler mainHandler = null, workerHandler = null;

    /**
     * Receives every main-thread message except 16, 17 and 3439, and receives none once the
     * activity is destroyed.
     */
    protected void onMainMessage(Message msg) {
        // Handles messages on the main thread.
    }

    /**
     * Runs on the HandlerThread started by initHandlers, not the UI thread, so view changes must
     * be posted back with sendMainMessage.
     */
    protected void onWorkerMessage(Message msg) {
        // Handles messages on the worker thread.
    }

    /**
     * Receives the result of a permission request.
     *
     * @param permission The name of the permission that request result returned.
     * @param granted    True if user grant this permission.
     */
    protected void onPermissionResult(String permission, boolean granted) {
    }

    /**
     * Disables touch and duplicated activity launches while set.
     */
    protected boolean touchBlocked = false;

    /**
     * Holds PlaylistStore.getLastActiveTime() as of the last markResumeTime call; onResume only
     * ever moves it forward.
     */
    protected long lastResumeTime = 0L;

    // 3439 stops the handler, 16 requests a permission, 17 opens the app settings.
    private boolean handleMainMessage(Message msg) {
        // Returning true marks the message as handled, so the Handler's own handleMessage is
        // skipped. 3439 and anything arriving after destruction stop here.
        if (isDestroyed() || msg.what == 3439)
            return true;

        switch (msg.what) {
            case 16:
                try {
                    // msg.obj holds the single permission string posted by requestPermission or by
                    // the rationale dialog's dismiss listener. A wrong type raises
                    // ClassCastException, which is caught and printed.
                    UiCompat.requestPermissions(this, (String) msg.obj);
                } catch (Exception cex) {
                    cex.printStackTrace();
                }
                break;

            case 17:
                openAppSettings();
                break;

            default:
                onMainMessage(msg);
                break;
        }
        // false lets the Handler's own handleMessage run as well; it is not overridden here.
        return false;
    }

    private boolean handleWorkerMessage(Message msg) {
        if (isDestroyed() || msg.what == 3439)
            return true;

        onWorkerMessage(msg);
        return false;
    }

    /* Permission request handling START*/

    private static void dismissDialog(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Fires however the rationale dialog closes (OK, back or outside tap), so the system request
     * is posted afterwards in each case.
     */
    private void onPermissionDialogDismissed(String permission, DialogInterface dialog) {
        // Request the permission from the system.
        sendMainMessage(16, permission);
    }

    /**
     * Shows the reason with a single OK button. The request goes out only after the dialog closes,
     * as message 16 on the main handler.
     */
    private void showPermissionRationale(String permission, String message) {
        final BaseActivity self = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Localizer.translate("l10n_permission_title"))
                .setMessage(message)
                .setPositiveButton(Localizer.translate("l10n_okay"), BaseActivity::dismissDialog)
                .setOnDismissListener(dialog -> self.onPermissionDialogDismissed(permission, dialog)).show();
    }

    /**
     * restarting is set once a restart is under way; goToSettings marks that the settings button was chosen.
     */
    private boolean restarting = false, goToSettings = false;

    private void onSettingsDialogDismissed(String permission, DialogInterface dialog) {
        // goToSettings is true only after the positive button; cancel, back or an outside tap
        // close the dialog without opening settings.
        if (!goToSettings) return;

        // Open the app settings page.
        sendMainMessage(17, permission);
    }

    /**
     * The flag is set before dismissing because dismissal fires onSettingsDialogDismissed, which
     * reads it.
     */
    private void openSettingsOnClick(DialogInterface dialog, int which) {
        goToSettings = true;
        dialog.dismiss();
    }

    private static void dismissDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showSettingsDialog(String permission, String message) {
        final BaseActivity self = this;

        // Reset for each dialog, so a choice made in an earlier dialog cannot carry over.
        goToSettings = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Localizer.translate("l10n_permission_title"))
                .setMessage(message)
                .setPositiveButton(Localizer.translate("l10n_to_setting"), (dialog, which) -> self.openSettingsOnClick(dialog, which))
                .setNegativeButton(Localizer.translate("l10n_cancel"), BaseActivity::dismissDialogCancel)
                .setOnDismissListener(dialog -> self.onSettingsDialogDismissed(permission, dialog))
                .show();
    }

    /**
     * Picks one of four outcomes. If state is 0 (already granted), it reports true at once. If
     * nothing was stored under setting, it stores true and posts the system request. If it was
     * asked before and state is 1, it shows the rationale, which then requests again. Otherwise it
     * offers the app settings page. For example, a first call with state 2 still goes to the
     * system because asked is false.
     */
    public void requestPermission(String permission, String reason, String setting) {
        SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
        boolean asked = settings.getBoolean(setting, false);
        int state = UiCompat.getPermissionStatus(this, permission);
        if (state == 0) {
            onPermissionResult(permission, true);
        } else if (!asked) {
            // Remember that the permission was asked once.
            SharedPreferences.Editor ed = settings.edit();
            // apply() writes to disk asynchronously but updates the in-memory value at once, so a
            // quick second call already sees asked as true.
            ed.putBoolean(setting, true).apply();
            sendMainMessage(16, permission);
        } else if (state == 1) {
            showPermissionRationale(permission, reason);
        } else {
            showSettingsDialog(permission, reason);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for request code 214 reach onPermissionResult; for other codes nothing runs
        // beyond the super call.
        if (requestCode != 214) return;

        // Using the shorter length keeps mismatched arrays from indexing out of bounds; empty
        // arrays report nothing.
        int max = Math.min(permissions.length, grantResults.length);
        for (int i = 0; i < max; ++i) {
            String permission = permissions[i];
            int result = grantResults[i];

            if (LogConfig.verbose)
                Log.i("DS_Activity", permission + " permission " + (result == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

            // Called once per returned permission, in the order the system listed them.
            onPermissionResult(permission, result == PackageManager.PERMISSION_GRANTED);
        }
    }

    /* Permission request handling END */

    /**
     * Checks whether the app state is invalid.
     *
     * @return True if invalid.
     */
    protected boolean isStateInvalid() {
        // restarting is never reset, so after restartApp this reports invalid for the rest of the
        // instance's life.
        if (restarting) return true;

        // Counts as invalid if either static store is missing. Verbose builds print a stack trace
        // to show the caller; other builds log a single line.
        if (DeviceDatabase2.isUninitialized() || PlaylistStore.isNotCreated()) {
            if (LogConfig.verbose) {
                new Exception("Invalid static variable").printStackTrace();
            } else {
                Log.e("DS_Activity", "Static variable may removed!");
            }
            return true;
        }
        return false;
    }

    /**
     * Must run on a thread that has a Looper, normally the UI thread. Looper.myLooper() is null
     * elsewhere, and building the Handler then fails. Each call with useWorker true starts a new
     * HandlerThread.
     */
    protected void initHandlers(boolean useWorker) {
        final BaseActivity self = this;
        mainHandler = new Handler(Looper.myLooper(), msg -> self.handleMainMessage(msg));

        if (!useWorker) return;

        HandlerThread th = new HandlerThread("DS_Activity");
        // start() must come first: getLooper() blocks until the started thread has created its
        // Looper.
        th.start();

        Looper l = th.getLooper();
        workerHandler = new Handler(l, msg -> self.handleWorkerMessage(msg));
    }

    public void hideProgress() {
        // Expects R.id.progress_layer in the current layout; without it, this prints a stack trace
        // and changes nothing.
        View p = findViewById(R.id.progress_layer);
        if (null == p) {
            new Exception("Progress view not found").printStackTrace();
            return;
        }
        p.setVisibility(View.GONE);
    }

    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Points the details screen at this app's own package.
        intent.setData(Uri.parse("package:" + getPackageName()));

        // With NO_HISTORY and EXCLUDE_FROM_RECENTS, the settings screen drops out of the back
        // stack and the recents list once it is left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Goes through the overridden startActivityForResult, so it sets touchBlocked and is
        // dropped while another launch is pending.
        startActivity(intent);
    }

    public void openChannelSettings() {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        // The channel settings action needs both the package extra and the channel id extra to
        // open the right channel page.
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, CommonUtils.notifyChannelId(getBaseContext()));
        startActivity(intent);
    }

    public void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    public void closeActivity() {
        // finish() leads to onDestroy, which releases the application and stops the handlers.
        finish();
    }

    /**
     * Opens the push event parked in PlaylistStore; activities that show events override it.
     */
    public void onPendingEvent() {
    }

    public boolean isProgressShowing() {
        View p = findViewById(R.id.progress_layer);
        // Reports true only when the overlay exists and is VISIBLE; INVISIBLE and GONE both count
        // as not showing.
        return p != null && p.getVisibility() == View.VISIBLE;
    }

    public void markResumeTime() {
        lastResumeTime = PlaylistStore.getLastActiveTime();
    }

    public void restartApp() {
        // Runs at most once per activity instance, because restarting is never cleared.
        if (restarting) return;

        restarting = true;
        if (LogConfig.verbose) {
            Log.w("DS_Activity", "Forced restart application!");
        }
        final int PENDING_INTENT_REQ = 14;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 14.
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        int piFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent intent = new Intent(getApplicationContext(), Intro.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), PENDING_INTENT_REQ, intent, piFlags);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // With no AlarmManager, nothing is scheduled and the process keeps running, while
        // restarting stays true.
        if (am != null) {
            // Schedules Intro 500 ms ahead in wall-clock time, then ends the process so the alarm
            // relaunches the app from scratch. RTC does not wake the device.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pi);
            if (app != null) {
                app.exitApp(this);
            } else {
                // Reached when onCreate never obtained the application object.
                System.exit(0);
            }
        }
    }

    /**
     * A null text shows as empty. The overlay consumes every touch and is raised above its
     * siblings, blocking the views beneath until hideProgress hides it.
     */
    public void showProgress(String text) {
        View p = findViewById(R.id.progress_layer);
        if (p == null) {
            new Exception("Progress view not found").printStackTrace();
            return;
        }
        TextView txt = p.findViewById(R.id.progress_text);
        if (txt == null) {
            new Exception("Progress text not found").printStackTrace();
        } else {
            txt.setText(text == null ? "" : text);
        }
        p.setOnTouchListener(BaseActivity::consumeTouch);
        p.bringToFront();
        p.setVisibility(View.VISIBLE);
    }

    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        // Returning true claims the event, so nothing under the overlay reacts.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a launch is pending, every touch is logged and swallowed.
        if (touchBlocked) {
            Log.i("DS_Activity", "Touch disabled");
            return true;
        }

        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Packs args into msg.obj: no args or null gives null, one arg gives that object, and several
     * give the Object[] itself. For example, sendMainMessage(16, permission) puts the String in
     * obj, as handleMainMessage expects.
     */
    public void sendMainMessage(int what, Object... args) {
        if (null == mainHandler) {
            new Exception("No main handler").printStackTrace();
            return;
        }
        // Message.obtain(handler) takes a pooled message already targeted at mainHandler, so
        // sendToTarget needs no handler argument.
        Message msg = Message.obtain(mainHandler);

        msg.what = what;
        if (args == null || args.length < 1)
            msg.obj = null;
        else if (args.length == 1)
            msg.obj = args[0];
        else
            msg.obj = args;
        msg.sendToTarget();
    }

    private static void dismissDialogOk(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns the shown dialog so the caller can dismiss it later.
     */
    public AlertDialog showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        return builder.setTitle(title).setMessage(message)
                .setPositiveButton(Localizer.translate("l10n_okay"), BaseActivity::dismissDialogOk).show();
    }

    /**
     * Sets arg1, arg2 and obj directly instead of packing varargs.
     */
    public void sendMainMessageArgs(int what, int arg1, int arg2, Object obj) {
        if (null == mainHandler) {
            new Exception("No main handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(mainHandler);

        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.sendToTarget();
    }

    /**
     * Packs args as sendMainMessage does, but delivers on the worker thread; without
     * initHandlers(true) it only prints a stack trace.
     */
    public void sendWorkerMessage(int what, Object... args) {
        if (null == workerHandler) {
            new Exception("No worker handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(workerHandler);

        msg.what = what;
        if (args == null || args.length < 1)
            msg.obj = null;
        else if (args.length == 1)
            msg.obj = args[0];
        else
            msg.obj = args;
        msg.sendToTarget();
    }

    public void sendWorkerMessageArgs(int what, int arg1, int arg2, Object obj) {
        if (null == workerHandler) {
            new Exception("No worker handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(workerHandler);

        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.sendToTarget();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result ends the pending launch, so touches and new launches work again
        // before onResume.
        touchBlocked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the application class is not DSApplication, the cast throws and app stays null;
            // the catch then only initialises DisplayGlobals.
            app = (DSApplication) getApplication();
            // A false from acquire() is treated as a broken process state and triggers restartApp.
            if (!app.acquire()) {
                Log.e("DS_Activity", "Invalid state!!");
                restartApp();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DisplayGlobals.init(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with acquire() in onCreate.
        if (app != null) app.release();

        if (workerHandler != null) {
            Message msg = Message.obtain();
            msg.what = 3439;
            // 3439 is placed at the front of the queue and returns true from the callback.
            // quitSafely then lets messages already due finish before the thread ends.
            workerHandler.sendMessageAtFrontOfQueue(msg);
            workerHandler.getLooper().quitSafely();
        }

        if (mainHandler != null) {
            Message msg = Message.obtain();
            msg.what = 3439;
            // Only a marker for the main handler; the UI looper itself keeps running.
            mainHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enable touch on resume.
        touchBlocked = false;
        if (app != null) {
            // If the cache was cleared, the static state is gone: the app restarts, and this
            // resume does not register the activity.
            if (app.isCacheCleared()) {
                Log.e("DS_Activity", "Static variable may removed, forced restart app!");
                restartApp();
                return;
            }
            app.setActivity(this);
        }

        // Reload localized strings if they were cleared.
        if (Localizer.isEmpty())
            Localizer.load(getApplication());

        // Only moves lastResumeTime forward; a smaller store value leaves it unchanged.
        if (PlaylistStore.getLastActiveTime() > lastResumeTime)
            markResumeTime();
    }

    @Override
    public void startActivity(Intent intent) {
        // Plain launches take the guarded path with request code -1. No result is delivered for a
        // negative code, so only onResume clears touchBlocked afterwards.
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A second launch before touchBlocked is cleared is dropped, for example a double tap on a
        // button that opens a screen.
        if (touchBlocked) {
            Log.i("DS_Activity", "Avoid duplicated execute");
            return;
        }

        touchBlocked = true;
        super.startActivityForResult(intent, requestCode);
    }
}
