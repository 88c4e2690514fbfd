/*
 * Imports connection configs from a file that another app opens with this activity, asks the user
 * to confirm, then saves them. onCreate reads the intent's URI as text through StorageHelper and
 * hands it to parseImportFile, which tries DeviceCodec.parseJson and then DeviceCodec.parseExport.
 * A non-empty result opens a confirmation dialog whose buttons lead to onImportConfirmed or
 * onImportCancelled, and both of those close the activity. When Localizer is still empty, onCreate
 * loads the app's strings, database and playlist itself and sets finishImmediately to false. In
 * that state the close is delayed through the handler and onDestroy asks the application to exit.
 */
package com.lanvolio.unixbased.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lanvolio.unixbased.utils.DSApplication;

import app.connection.ConnectionConfig;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;

import app.ui.DisplayGlobals;
import app.ui.LogConfig;
import app.ui.UiCompat;

import activity.DeviceCodec;
import activity.StorageHelper;

import androidx.documentfile.provider.DocumentFile;

import java.util.List;

public class ExternalImport extends Activity {

    private Handler handler = null;
    /**
     * Stays true when Localizer was already loaded. onCreate sets it to false when it had to load
     * app state itself, which switches to the one-second delayed close and makes onDestroy call
     * exitApp.
     */
    private boolean finishImmediately = true;

    private void initHandler() {
        // Bound to the looper of the thread running onCreate. Every message, whatever its what
        // value, reaches handleMessage and closes the activity.
        handler = new Handler(Looper.myLooper(), this::handleMessage);
    }

    /**
     * 핸들러 메시지를 받으면 화면을 닫는다.
     *
     * @param m Message
     * @return 항상 false
     */
    private boolean handleMessage(Message m) {
        finish();
        return false;
    }

    /**
     * count comes from DeviceCodec.saveDevices. Zero shows the duplicate toast, a positive count
     * shows the success toast with that number (for example 3 gives the formatted message for 3),
     * and a negative count shows no toast at all.
     */
    private void onImportConfirmed(List devices, DialogInterface dialog, int which) {
        dialog.dismiss();

        // 가져온 장치를 저장한다.
        int count = DeviceCodec.saveDevices(devices);
        if (count == 0)
            DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_duplicate_import"), Toast.LENGTH_SHORT);
        else if (count > 0)
            DisplayGlobals.showToast(
                    getBaseContext(),
                    Localizer.translateFormat("l10n_succeed_import", count),
                    Toast.LENGTH_SHORT
            );

        // 화면을 갱신하기 위해 메인을 갱신한다.
        refreshMainScreen();

        // In the cold-start case the close is deferred by posting message 0 with a 1000 ms delay,
        // and handleMessage performs the finish.
        if (finishImmediately)
            finish();
        else
            handler.sendEmptyMessageDelayed(0, 1000); // 1초 후에 화면을 닫는다.
    }

    private void onImportCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void refreshMainScreen() {
        try {
            // The application's current activity may be any screen. Only a Main instance is
            // refreshed, and a failing cast or call is caught and printed so the import still
            // completes.
            Activity activity = ((DSApplication) getApplication()).getActivity();
            if (activity instanceof Main) ((Main) activity).refreshLive();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null content, for an empty list (after showing the empty-import toast), or
     * when both parsers return null. parseExport is tried only when parseJson returns null, so an
     * empty JSON result stops here without trying the second format.
     */
    private List<ConnectionConfig> parseImportFile(String content) {
        if (content == null) return null;

        // 장치 정보 파싱
        List<ConnectionConfig> devices = DeviceCodec.parseJson(content);
        if (devices != null) {
            if (devices.isEmpty()) {
                DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_empty_import"), Toast.LENGTH_SHORT);
                return null;
            } else
                return devices;
        }

        // 다른 형식으로 장치 정보 파싱
        devices = DeviceCodec.parseExport(content);
        if (devices != null) {
            if (devices.isEmpty()) {
                DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_empty_import"), Toast.LENGTH_SHORT);
                return null;
            } else
                return devices;
        }

        return null;
    }

    private void showImportConfirmation(List<ConnectionConfig> devices) {
        // The dialog is not cancelable, so only the two buttons can dismiss it, and both paths end
        // by closing the activity.
        final String TITLE = Localizer.translate("l10n_info"),
                MESSAGE = Localizer.translateFormat("l10n_possible_import", devices.size()),
                BUTTON_YES = Localizer.translate("l10n_import"),
                BUTTON_NO = Localizer.translate("l10n_cancel");
        new AlertDialog.Builder(this)
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setPositiveButton(BUTTON_YES, (dialog, which) -> onImportConfirmed(devices, dialog, which))
                .setNegativeButton(BUTTON_NO, (dialog, which) -> onImportCancelled(dialog, which))
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiCompat.setStatusBarColor(this, Color.TRANSPARENT);
        if (LogConfig.verbose) Log.i("3R_ExternalImport", "External file scheme received!");
        initHandler();

        // Localizer 가 없으면 다른 항목도 모두 초기화 해준다.
        if (Localizer.isEmpty()) {
            finishImmediately = false;
            Localizer.load(getApplication());
            DeviceDatabase2.getInstance(getBaseContext());
            PlaylistStore.loadItems();
        }

        // 필요한 설정 객체 하나만 우선 확보해 둔다.
        StorageHelper storage = PlaylistStore.getThumbnailCache(getBaseContext());

        // Intent
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            // 시스템이 넘겨준 uri 에서 문서 파일 객체를 생성한다.
            DocumentFile loc = StorageHelper.getDocumentFile(getBaseContext(), data);

            // 파일에 기록된 장치 정보를 파싱해서 사용자에게 확인시킨다.
            List<ConnectionConfig> devices = parseImportFile(storage.readTextFile(getBaseContext(), loc));
            if (devices != null)
                showImportConfirmation(devices);
            else
                finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // exitApp runs only when this activity had to initialize app state itself
        // (finishImmediately false).
        if (!finishImmediately) {
            try {
                ((DSApplication) getApplication()).exitApp(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent i) {
        // A new intent arriving while the activity is open is only logged, so the import already
        // shown is not replaced.
        if (LogConfig.verbose) Log.w("3R_ExternalImport", "Here comes new external file scheme!");
    }
}
