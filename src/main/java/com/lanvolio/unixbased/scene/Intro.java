/*
 * Splash screen that runs the app's startup chain and then opens SelectorList, or jumps straight
 * to ExternalView for a connection link. Startup work is tracked as bit flags in pendingSteps.
 * advanceStartup runs the first remaining step in a fixed order, and each step clears its own bit
 * and calls advanceStartup again, either directly or later from a dialog, a permission result, an
 * activity result or a Firebase callback. STEP_MAIN_FIRST is cleared only by a 500 ms splash
 * timer, and openSelectorList proceeds only once every bit is zero. SelectorList therefore opens
 * after both the timer and all steps have finished, whichever comes last.
 */
package com.lanvolio.unixbased.scene;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.fcm.FcmMessagingService;
import com.lanvolio.unixbased.scene.player.ExternalView;

import app.connection.ConnectionConfig;
import app.connection.PushMessage;

import activity.BaseActivity;
import activity.DeviceCodec;
import activity.StorageHelper;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;

import app.ui.DisplayGlobals;
import app.ui.DsConverter;
import app.ui.FileUtils;
import app.ui.LogConfig;
import app.ui.UiCompat;

import java.io.File;
import java.util.List;

public class Intro extends BaseActivity {


    /* Main-Thread related messages */
    private final static int
            MSG_SPLASH_RUN = 0x00008c00,
            MSG_OPEN_FIRST = 0x00008c02,
            MSG_OPEN_REGISTER_FCM_TOKEN_PING = 0x00008c03,
            MSG_OPEN_LOOK_RECENT_DEVICE = 0x00008c04;

    /* Startup steps */
    private static final int
            STEP_MAIN_FIRST = 0x00000001,
            STEP_REGISTER_FCM = 0x00000002,
            STEP_LOAD_DEVICES = 0x00000004,
            STEP_IMPORT_LEGACY = 0x00000008,
            STEP_LOOK_RECENT_DEVICE = 0x00000010,
            /* No steps left */
            STEP_QUIT = 0x00000000;

    /* Attributes */
    private boolean runningSplash = false;
    /**
     * Starts with all five bits set (0x1F). advanceStartup never runs STEP_MAIN_FIRST; only
     * MSG_SPLASH_RUN clears it.
     */
    private int pendingSteps = STEP_MAIN_FIRST | STEP_REGISTER_FCM | STEP_LOAD_DEVICES |
            STEP_IMPORT_LEGACY | STEP_LOOK_RECENT_DEVICE;

    /**
     * 외부 접속 링크인지 확인하고 처리한다.
     *
     * @return 정상적인 링크로 판단하면 true
     */
    private boolean handleExternalLink() {
        // Reads the id, pw, ip and port query parameters. If id, ip or port is missing, it logs,
        // posts MSG_OPEN_LOOK_RECENT_DEVICE so the normal splash starts, and returns false.
        final Uri u = getIntent().getData();
        if (u == null) return false;

        // 연결 정보 파싱
        String id = u.getQueryParameter("id"),
                pw = u.getQueryParameter("pw"),
                addr = u.getQueryParameter("ip"),
                port = u.getQueryParameter("port");
        // A missing or non-numeric port yields the default of -1 and is rejected below. For
        // example "8000" gives 8000, while "abc" gives -1. pw is not checked and may be null.
        int p = DsConverter.parseInt(port, -1);
        if (id == null || id.isEmpty()) {
            Log.e("3R_Intro", "No ID");
            mainHandler.sendEmptyMessage(MSG_OPEN_LOOK_RECENT_DEVICE);
            return false;
        } else if (addr == null || addr.isEmpty()) {
            Log.e("3R_Intro", "No IP or address");
            mainHandler.sendEmptyMessage(MSG_OPEN_LOOK_RECENT_DEVICE);
            return false;
        } else if (p < 0) {
            Log.e("3R_Intro", "No port");
            mainHandler.sendEmptyMessage(MSG_OPEN_LOOK_RECENT_DEVICE);
            return false;
        }

        // Device 설정
        ConnectionConfig dev = new ConnectionConfig();
        // Every link-built config shares the fixed key "external" and is made current through
        // PlaylistStore rather than saved.
        dev.deviceUuid = "external";
        dev.userDataAddr = addr;
        dev.userDataPort = p;
        dev.username = id;
        dev.password = pw;
        dev.fillDefaults();
        // 별칭 파라미터를 해석하고, 없으면 기본값을 사용한다.
        String name = u.getQueryParameter("name");
        // An absent or empty name parameter falls back to the translated player title.
        dev.name = (name == null || name.isEmpty()) ? Localizer.translate("l10n_contents_title_player") : name;
        PlaylistStore.setCurrent(dev);

        // 재생 설정
        Intent intent = new Intent(getBaseContext(), ExternalView.class);
        String dateStr = u.getQueryParameter("date"),
                timeStr = u.getQueryParameter("time");
        // date and time are used only when both are non-empty. They are joined with a single space
        // before being parsed and converted into the dateTime extra.
        if (dateStr != null && !dateStr.isEmpty() && timeStr != null && !timeStr.isEmpty())
            intent.putExtra("dateTime", DsConverter.toDateFields(
                    false, DsConverter.parseDateTime(false, dateStr + " " + timeStr, 47650)
            ));
        // An absent or invalid ch gives -1 and adds no extra, while ch=0 selects index 0.
        int ch = DsConverter.parseInt(u.getQueryParameter("ch"), -1);
        if (ch > -1) intent.putExtra("selectedIndex", ch);
        startActivity(intent);

        // A true result makes onCreate finish Intro at once, so no splash or startup steps run.
        return true;
    }

    private void onFcmTokenReceived(Task task) {
        // On failure the token is null and the step is only logged, leaving STEP_REGISTER_FCM set.
        // The 5-second ping from requestFcmToken then clears it.
        final String token = task.isSuccessful() ? (String) task.getResult() : null;
        if (token != null) {
            // 토큰 설정
            PlaylistStore.setCurrentToken(token);
            if (LogConfig.verbose) {
                Log.v("3R_Intro", "Set token: " + token);
                FcmMessagingService.saveToken(getBaseContext(), token);
            }
            SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
            // Storing the token lets the next registerFcm find it and skip the Firebase request.
            prefs.edit().putString("fcmToken", token).apply();
            clearStep(STEP_REGISTER_FCM);
            advanceStartup();
        } else
            Log.e("3R_Intro", "Failed to get firebase token");
    }

    /**
     * Either answer writes allowFcm and calls registerFcm again. Because the key now exists,
     * registerFcm continues straight to the token handling.
     */
    private void onFcmAllowed(DialogInterface dialog, int which) {
        SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
        prefs.edit().putBoolean("allowFcm", true).apply();
        dialog.dismiss();
        registerFcm();
    }

    private void onFcmDenied(DialogInterface dialog, int which) {
        SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
        prefs.edit().putBoolean("allowFcm", false).apply();
        dialog.dismiss();
        registerFcm();
    }

    /**
     * Runs the import only after the user accepts, then continues the chain.
     */
    private void onMrPatrolImportConfirmed(List devices, DialogInterface dialog, int which) {
        dialog.dismiss();
        importDevices(devices);
        clearStep(STEP_IMPORT_LEGACY);
        advanceStartup();
    }

    private void onMrPatrolImportDeclined(DialogInterface dialog, int which) {
        dialog.dismiss();
        clearStep(STEP_IMPORT_LEGACY);
        advanceStartup();
    }

    /**
     * The answer arrives in onPermissionResult, which either imports or skips the legacy step.
     */
    private void onStoragePermissionRequested(DialogInterface dialog, int which) {
        dialog.dismiss();
        requestPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Localizer.translate("l10n_permission_desc_import"),
                "permissionStorage"
        );
    }

    /**
     * The chain does not advance here; it resumes in onActivityResult for request 54959.
     */
    private void onSafPermissionRequested(DialogInterface dialog, int which) {
        PlaylistStore.getThumbnailCache(getBaseContext()).requestFolderAccess(this);
        dialog.dismiss();
    }

    private static void onOemTopicSubscribed(Task task) {
        if (LogConfig.verbose)
            Log.v("3R_Intro", (task.isSuccessful() ? "Succeed" : "Failed") + " to subscribe OEM topic: " + "android-dvrss");
    }

    /**
     * 구버전의 H/W 장치 목록 DB 를 import.
     *
     * @param workingFiles {@link StorageHelper#getWorkingFiles()}
     * @return 장치가 있으면 목록 반환, 아니면 null
     */
    private List loadLegacyDevices(DocumentFile[] workingFiles) {
        // Returns null when no files are given, there is no existing file named data.db3, the
        // external cache directory is unavailable, or the copy fails. Otherwise it returns
        // whatever DeviceDatabase2 read, which may itself be null or empty, so callers check both.
        if (workingFiles == null) return null;

        // 장치 DB 파일이 있는지 본다.
        DocumentFile db = null;
        for (DocumentFile file : workingFiles) if ("data.db3".equals(file.getName())) {
            db = file;
            break;
        }
        if (db == null || !db.exists()) return null;

        // 파일을 복사한다.
        StorageHelper storage = PlaylistStore.getThumbnailCache(getBaseContext());
        File tempdir = getExternalCacheDir();
        if (tempdir == null || !tempdir.exists()) return null;
        // The document is copied to a plain path, temp.db in the external cache directory, because
        // DeviceDatabase2.loadLegacyDevices takes a file path string.
        String tempfile = tempdir.getAbsolutePath() + File.separator + "temp.db";
        if (!storage.copyDocumentToFile(getBaseContext(), db, tempfile)) return null;

        // 장치 목록을 데이터베이스에서 꺼내 본다.
        List devices = DeviceDatabase2.loadLegacyDevices(tempfile);

        // 임시 파일은 지운다.
        if (FileUtils.deleteFile(tempfile)) {
            // The .corrupt and -journal side files are removed only when deleting the main temp
            // file succeeded.
            FileUtils.deleteFile(tempfile + ".corrupt");
            FileUtils.deleteFile(tempfile + "-journal");
        }

        return devices;
    }

    /**
     * 저장된 장치가 있는지 확인한다.
     */
    private boolean hasSavedDevices() {
        // Apart from answering, this loads the playlist items and restores the active device from
        // primaryDeviceID.
        List<ConnectionConfig> devices = PlaylistStore.loadItems();

        // 주 사용 장치가 있는지 본다.
        SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
        String activeLocalId = prefs.getString("primaryDeviceID", null);
        if (activeLocalId != null) PlaylistStore.setActive(PlaylistStore.findByKey(activeLocalId));

        // 풀리스트를 로딩하라는 예약이 있는지 본다.
        boolean vfl = prefs.getBoolean("loadDeviceVeryFirst", false);

        // && binds before ||, so this is true for a non-empty list or whenever loadDeviceVeryFirst
        // is set, even with no devices.
        return devices != null && !devices.isEmpty() || vfl;
    }

    /**
     * 자동으로 로딩 예약이 되어 있는 장치를 꺼낸다.
     */
    private void loadDeviceList() {
        // Devices found pending are backed up, and the old int primaryDevice preference is
        // migrated. A null pending list skips straight to the next step.
        DeviceDatabase2 db = DeviceDatabase2.getInstance(getBaseContext());
        if (app != null) app.addToCache(db);

        // 저장된 장치가 있으면 로딩한다.
        List<ConnectionConfig> devices = db.getPendingDevices();
        if (devices == null) {
            clearStep(STEP_LOAD_DEVICES);
            advanceStartup();
            return;
        }

        // 자동 백업을 실시한다.
        autoBackupDevices(devices);

        // 이전 방식으로 저장된 주 사용 장치를 새 방식으로 옮긴다.
        SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
        ConnectionConfig device = db.takePendingDevice(settings.getInt("primaryDevice", -1));
        if (device != null)
            settings.edit().putString("primaryDeviceID", device.deviceUuid).remove("primaryDevice").apply();

        clearStep(STEP_LOAD_DEVICES);
        advanceStartup();
    }

    /**
     * 다음 시동 작업을 진행한다.
     */
    private void advanceStartup() {
        // The fixed order is FCM, load devices, legacy import, and recent-change backup, and when
        // none remain it tries to open SelectorList. Each call starts only one step.
        if (hasStep(STEP_REGISTER_FCM)) {
            registerFcm();
        } else if (hasStep(STEP_LOAD_DEVICES)) {
            loadDeviceList();
        } else if (hasStep(STEP_IMPORT_LEGACY)) {
            if (hasSavedDevices()) {
                clearStep(STEP_IMPORT_LEGACY);
                advanceStartup();
            } else
                startLegacyImport();
        } else if (hasStep(STEP_LOOK_RECENT_DEVICE)) {
            checkRecentDeviceChange();
        } else {
            openSelectorList();
        }
    }

    private void clearStep(int step) {
        // Example: pendingSteps 0x1F with STEP_REGISTER_FCM (0x02) cleared becomes 0x1D.
        pendingSteps &= ~step;
    }

    /**
     * 장치 목록을 적용하고 기기에 저장한다.
     *
     * @param devices 가져온 장치 목록
     */
    private void importDevices(List<ConnectionConfig> devices) {
        // 순번을 부여하고 저장한다.
        for (int i = 0; i < devices.size(); ++i) {
            ConnectionConfig l = devices.get(i);
            // sortOrder is the 1-based list position, so the third device gets 3. Each device is
            // saved individually before the whole list is applied.
            l.sortOrder = i + 1;
            l.fillDefaults();
            DeviceDatabase2.saveDevice(l, true);
        }

        // 적용한다.
        PlaylistStore.setItems(devices);
    }

    private void showFcmPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(Localizer.translate("l10n_fcm_dialog_title"))
                .setMessage(Localizer.translateFormat("l10n_fcm_dialog_message", getString(R.string.app_name)))
                .setPositiveButton(Localizer.translate("l10n_yes"), this::onFcmAllowed)
                .setNegativeButton(Localizer.translate("l10n_no"), this::onFcmDenied)
                .setCancelable(false)
                .show();
    }

    private void showMrPatrolImportDialog(List<ConnectionConfig> devices) {
        String TITLE = Localizer.translate("l10n_info"),
                MESSAGE = Localizer.translate("l10n_import_from_mr_patrol"),
                BUTTON_YES = Localizer.translate("l10n_yes"),
                BUTTON_NO = Localizer.translate("l10n_no");
        new AlertDialog.Builder(this)
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setPositiveButton(BUTTON_YES, (dialog, which) -> onMrPatrolImportConfirmed(devices, dialog, which))
                .setNegativeButton(BUTTON_NO, this::onMrPatrolImportDeclined)
                .setCancelable(false)
                .show();
    }

    private void showStoragePermissionDialog() {
        String TITLE = Localizer.translate("l10n_permission_title"),
                MESSAGE = Localizer.translate("l10n_permission_intro_import"),
                BUTTON = Localizer.translate("l10n_okay");
        new AlertDialog.Builder(this)
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setPositiveButton(BUTTON, this::onStoragePermissionRequested)
                .setCancelable(false)
                .show();
    }

    private void showSafPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(Localizer.translate("l10n_permission_title"))
                .setMessage(Localizer.translate("l10n_permission_saf"))
                .setPositiveButton(Localizer.translate("l10n_okay"), this::onSafPermissionRequested)
                .setCancelable(false)
                .show();
    }

    private void openSelectorList() {
        // Returns early until every bit is clear. This is reached both from advanceStartup and
        // from the splash timer, and only the later of the two passes.
        if (pendingSteps != STEP_QUIT) return;
        // -1 can never equal STEP_QUIT, so a second call returns early instead of launching
        // SelectorList twice.
        pendingSteps = -1;
        startActivity(new Intent(getBaseContext(), SelectorList.class));
        if (PlaylistStore.getActive() != null) overridePendingTransition(R.anim.stay, R.anim.stay);
        finish();
    }

    /**
     * OEM 고객사의 토픽에 가입한다.
     */
    private void subscribeOemTopic() {
        try {
            FirebaseMessaging
                    .getInstance()
                    .subscribeToTopic("android-dvrss")
                    .addOnCompleteListener(Intro::onOemTopicSubscribed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 장치 설정이 변경된 뒤 하루가 넘도록 백업되지 않았으면 자동 백업한다.
     */
    private void checkRecentDeviceChange() {
        SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
        long changedTime = prefs.getLong("latestDeviceChangedTime", 0),
                backup = prefs.getLong("latestDeviceBackupTime", 0);
        long now = System.currentTimeMillis();
        // Backup is skipped when nothing was recorded or a backup is newer than the change.
        // 86400000 ms is 24 hours, so a change made two days ago with no later backup triggers
        // one.
        if (changedTime == 0 || changedTime < backup)
            // 변경 기록이 없거나 변경 후 이미 백업됐으므로 백업하지 않는다.
            ;
        else if (now - changedTime < 86400000)
            // 변경된 지 하루가 지나지 않았으면 백업하지 않는다.
            ;
        else
            // 변경 후 하루가 지나도록 백업되지 않았으면 백업한다.
            autoBackupDevices(PlaylistStore.getItems());
        clearStep(STEP_LOOK_RECENT_DEVICE);
        advanceStartup();
    }

    /**
     * 구버전의 선택화면 DB 파일을 가져온다.
     */
    private void startLegacyImport() {
        // 다음 실행부터는 가져오기를 건너뛰도록 기록해 둔다.
        SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
        // The flag is written before any import attempt, so hasSavedDevices returns true on later
        // launches even if this import fails or is declined.
        prefs.edit().putBoolean("loadDeviceVeryFirst", true).apply();
        StorageHelper storage = PlaylistStore.getThumbnailCache(getBaseContext());
        // Below Android Q the runtime storage permission is used; from Q on, folder access through
        // the storage helper is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 이하 버전은 저장소 권한을 사용한다.
            if (UiCompat.getPermissionStatus(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                importLegacyDatabase();
            else // 권한 확보
                showStoragePermissionDialog();
        } else {
            // Q 이상은 폴더 접근 권한을 사용한다.
            if (storage.isWorkingDirectoryValid())
                importLegacyDatabase();
            else
                showSafPermissionDialog();
        }
    }

    /**
     * 장치 목록을 자동 백업한다.
     */
    private void autoBackupDevices(List<ConnectionConfig> devices) {
        // An empty list or a disabled useAutoDeviceBackup setting (default true) skips the backup.
        // Details are filled for each device first so the JSON contains them.
        if (devices.isEmpty()) return;
        SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
        if (!prefs.getBoolean("useAutoDeviceBackup", true)) return;
        for (ConnectionConfig item : devices)
            if (!item.detailsLoaded) DeviceDatabase2.fillDeviceDetails(item);

        // 날짜가 붙은 파일명으로 백업.
        String name = "backup_" + DsConverter.formatWithPattern(false, System.currentTimeMillis(), "yyyy_MM_dd") + ".pion";
        StorageHelper storage = PlaylistStore.getThumbnailCache(getBaseContext());
        String json = DeviceCodec.toJson(devices);
        storage.saveText(getBaseContext(), json, name);

        // 백업이 됐으므로 최신 기록 시간을 갱신한다.
        prefs.edit().putLong("latestDeviceBackupTime", System.currentTimeMillis()).apply();
    }

    /**
     * FCM 푸시 메시지를 받을 수 있도록 장치의 토큰을 등록한다.
     */
    private void registerFcm() {
        // 푸시 데이터가 Intent 로 넘어온 경우 설정해 둔다.
        Bundle pushData = getIntent().getBundleExtra("pushData");
        // A pushData bundle in the launch intent is parsed, and it is stored as the pending push
        // only when parseBundle succeeds.
        if (pushData != null) {
            PushMessage pm = new PushMessage();
            if (pm.parseBundle(pushData)) PlaylistStore.setPendingPush(pm);
        }

        // 장치에 토큰 설정을 한다.
        SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
        // Before Android O the user is asked once, and the step pauses until onFcmAllowed or
        // onFcmDenied. From O on, allowFcm is forced to true and a notification channel is
        // ensured.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!prefs.contains("allowFcm")) {
                // FCM 사용 여부를 지정하지 않았으면 여기서 사용자에게 물어본다.
                showFcmPermissionDialog();
                return;
            }
        } else {
            prefs.edit().putBoolean("allowFcm", true).apply();
            FcmMessagingService.ensureChannel(getBaseContext());
        }

        // 실제로 토큰을 처리한다.
        String currentToken = prefs.getString("fcmToken", null);
        PlaylistStore.setCurrentToken(currentToken);
        if (LogConfig.verbose) Log.v("3R_Intro", "Saved token: " + currentToken);
        subscribeOemTopic();
        // An empty or missing saved token triggers a Firebase request. Otherwise the step is
        // complete.
        if (currentToken == null || currentToken.isEmpty())
            requestFcmToken();
        else {
            clearStep(STEP_REGISTER_FCM);
            advanceStartup();
        }
    }

    private void importLegacyDatabase() {
        StorageHelper storage = PlaylistStore.getThumbnailCache(getBaseContext());
        // Devices found in the working folder are imported without asking. Only those found in the
        // getMrPatrolFiles location need the user's confirmation, and the step stays set while
        // that dialog is open.
        List all = loadLegacyDevices(storage.getWorkingFiles());
        if (all != null && !all.isEmpty()) {
            // 기존 데이터 그대로 목록 채택
            if (LogConfig.verbose) Log.v("3R_Intro", all.size() + " device(s) found from old DB");
            importDevices(all);
            clearStep(STEP_IMPORT_LEGACY);
            advanceStartup();
            return;
        }

        // H/W 장치 DB 를 Mr.Patrol 폴더에서 확인한다.
        all = loadLegacyDevices(storage.getMrPatrolFiles());
        if (all != null && !all.isEmpty()) {
            // 가져올지 사용자에게 물어본다.
            if (LogConfig.verbose) Log.v("3R_Intro", all.size() + " device(s) found from Mr.Patrol DB");
            showMrPatrolImportDialog(all);
        } else {
            // 가져올 장치가 없으면 다음 단계로 넘어간다.
            if (LogConfig.verbose) Log.v("3R_Intro", "Empty device list");
            clearStep(STEP_IMPORT_LEGACY);
            advanceStartup();
        }
    }

    private void requestFcmToken() {
        try {
            // If getToken throws, the ping is posted at once. Otherwise a 5-second timeout ping is
            // scheduled, so the chain continues even without a callback.
            FirebaseMessaging
                    .getInstance()
                    .getToken()
                    .addOnCompleteListener(this::onFcmTokenReceived);
        } catch (Exception e) {
            e.printStackTrace();
            // 토큰 요청에 실패하면 FCM 단계를 건너뛴다.
            mainHandler.removeMessages(MSG_OPEN_REGISTER_FCM_TOKEN_PING);
            mainHandler.sendEmptyMessage(MSG_OPEN_REGISTER_FCM_TOKEN_PING);
            return;
        }
        // 응답이 오지 않을 경우를 대비해 5초 후에 FCM 단계를 건너뛴다.
        mainHandler.sendEmptyMessageDelayed(MSG_OPEN_REGISTER_FCM_TOKEN_PING, 5000L);
    }

    private boolean hasStep(int step) {
        // True when any bit of step is still set in pendingSteps.
        return (step & pendingSteps) == 0 ? false : true;
    }

    private void scheduleSplash() {
        // 시동 작업 시작.
        if (runningSplash) return;
        // Both MSG_OPEN_FIRST (posted on every resume) and MSG_OPEN_LOOK_RECENT_DEVICE call this,
        // so the flag keeps the chain and timer from starting twice.
        runningSplash = true;
        // The 500 ms timer runs alongside the steps, so the splash shows at least that long.
        mainHandler.sendEmptyMessageDelayed(MSG_SPLASH_RUN, 500L);
        advanceStartup();
    }

    @Override
    protected void onMainMessage(Message m) {
        switch (m.what) {
            case MSG_SPLASH_RUN:
                clearStep(STEP_MAIN_FIRST);
                openSelectorList();
                break;

            case MSG_OPEN_FIRST:
                scheduleSplash();
                break;

            case MSG_OPEN_REGISTER_FCM_TOKEN_PING:
                // The timeout acts only if the token step is still pending. If the token already
                // arrived, the ping does nothing.
                if (hasStep(STEP_REGISTER_FCM)) {
                    clearStep(STEP_REGISTER_FCM);
                    advanceStartup();
                }
                break;

            case MSG_OPEN_LOOK_RECENT_DEVICE:
                // handleExternalLink 가 false 를 반환하면 단지 다음 작업으로 넘어간다.
                scheduleSplash();
                break;
        }
    }

    @Override
    protected void onPermissionResult(String permission, boolean granted) {
        // Only the storage permission is handled. Denial shows a toast and skips the legacy
        // import.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if (granted)
                importLegacyDatabase();
            else {
                // 권한 거부로 해당 기능을 사용하지 않음.
                DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                clearStep(STEP_IMPORT_LEGACY);
                advanceStartup();
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // 폴더 접근 권한 요청의 결과
        if (request == 54959) {
            StorageHelper storage = PlaylistStore.getThumbnailCache(getBaseContext());
            // handleFolderResult decides whether folder access was granted. If not, the legacy
            // import is skipped with a toast.
            if (storage.handleFolderResult(getBaseContext(), request, result, data))
                importLegacyDatabase();
            else {
                DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                clearStep(STEP_IMPORT_LEGACY);
                advanceStartup();
            }
        }
    }

    /* 상속 메서드 */

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Called before handleExternalLink, which may post to mainHandler.
        initHandlers(false);
        if (LogConfig.verbose) Log.v("3R_Intro", "OEM setting code: DVR SS");

        // 캐시를 준비한다.
        if (app != null) {
            app.ensureCache();
            app.addToCache(PlaylistStore.getInstance());
        }

        // Localizer 를 불러온다.
        Localizer.load(getApplication());

        // 외부 접속 링크가 넘어오면 Splash 없이 Player 로 바로 넘어간다.
        if (handleExternalLink()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_intro);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        UiCompat.setStatusBarColorRes(this, R.color.indicator_color_intro);
        UiCompat.setLightStatusBar(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 0.1초 후에 시동 작업을 시작한다.
        mainHandler.sendEmptyMessageDelayed(MSG_OPEN_FIRST, 100L);
    }

    @Override
    public void closeActivity() {
    }
}
