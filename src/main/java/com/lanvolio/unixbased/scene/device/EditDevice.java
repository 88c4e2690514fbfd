/*
 * Runs an Android screen that creates or edits one device connection entry and then takes the
 * device through push-notification setup. onCreate copies the entry handed over through
 * PlaylistStore into the local device field, builds each form section, and registers this activity
 * as the connection manager's callback and the native stream listener. Saving reads the form into
 * device, checks it, writes it through DeviceDatabase2 and, for new or changed entries, posts a
 * delayed message that processUpdate handles. processUpdate moves forward one step per pass:
 * connect, check push support, fetch or apply the push mode, register the token, then disconnect.
 * The callbacks that report each step's result post the next message, so the steps run in order on
 * the handler's looper, and the screen closes on disconnect or, if never connected, once saved is
 * set.
 */
package com.lanvolio.unixbased.scene.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraConnectionManager;

import app.connection.ConnectionConfig;
import app.connection.ConnectionInfo;

import activity.BaseActivity;
import activity.CommonUtils;
import activity.DeviceCodec;
import activity.PasswordStrengthWatcher;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;

import app.ui.DisplayGlobals;
import app.ui.DsConverter;
import app.ui.LogConfig;
import app.ui.UiCompat;

import app.listener.DeviceCallback;

public class EditDevice extends BaseActivity implements DeviceCallback, Dra2JniLib.StreamListener {

    /**
     * Created in initDeviceConnection on the looper of the thread running onCreate. Every
     * sendUpdateMessage posts to it, so it must exist before any save or connection callback runs.
     */
    private Handler handler;
    /**
     * Working copy that every form field reads and writes. It stays the same object for the
     * activity's life; onCreate fills it with copyFrom, and PlaylistStore.setCurrent points at it
     * until a save hands another entry to processUpdate.
     */
    private final ConnectionConfig device = new ConnectionConfig();
    private DraConnectionManager draClient;
    private EditText nameInput;
    private EditText addressInput;
    private TextView ipLabel;
    private ViewGroup portLayer;
    private EditText portInput;
    private CheckBox magicIpCheck;
    private EditText idInput;
    private EditText passwordInput;
    /**
     * Set by the address and port watcher, the magic IP toggle, or a missing uuid. It decides
     * whether collectFormData rewrites the address fields and whether applyDeviceChanges starts
     * the update chain.
     */
    private boolean deviceChanged = false;
    /**
     * Set by updatePushFields just before it changes spinner selections from code, so the
     * resulting onItemSelected call is not counted as a user edit. The first listener call clears
     * it, and so does updatePushControls.
     */
    private boolean suppressSpinnerEvent = false;
    /**
     * True after load when the stored credentials are flagged encrypted. While true, the first
     * password edit empties the field and alerts, and collectFormData skips encryptPassword.
     */
    private boolean passwordChanged = false;
    /**
     * Set by any user change to the push controls. It gates copying the control values into
     * pushSetting in applyDeviceChanges and the confirmation toast in onPushTokenResult.
     */
    private boolean pushSettingChanged = false;
    /**
     * Set in saveDevice for an entry without a uuid. It makes saveDevice always run the update
     * chain and enables the new-device toasts.
     */
    private boolean newDevice = false;
    /**
     * Set only after DeviceDatabase2 accepts the entry; the close paths in processUpdate and the
     * disconnect callbacks finish with RESULT_OK only when it is set.
     */
    private boolean saved = false;
    /**
     * Set when onConnectFailed takes its login branch and cleared by onConnecting. While set, a
     * disconnect does not close the screen, so the login dialog can still be answered.
     */
    private boolean loginRequired = false;
    private TextView optionSectionText;
    private ViewGroup optionLayer;
    private View optionSplitLine;
    private CheckBox primaryDeviceCheck;
    private CheckBox eventRecordCheck;
    private CheckBox enhancedSearchCheck;
    private CheckBox highResCheck;
    private CheckBox autoLoginCheck;
    private CheckBox encryptionCheck;
    private TextView pushSectionText;
    private Spinner pushTypeSpinner;
    private TextView pushStartTimeText;
    private TextView pushEndTimeText;
    private CheckBox pushHddCheck;
    private CheckBox pushConnInfoCheck;
    private Spinner pushIntervalSpinner;
    /**
     * Held only while the change-password dialog is open; onPasswordDialogDismiss sets both this
     * and passwordController back to null.
     */
    private AlertDialog passwordDialog = null;
    private PasswordStrengthWatcher passwordController = null;

    /**
     * target 0 edits the start time and 1 edits the end time; onTimeSet receives it unchanged. The
     * 24-hour setting defaults to true when it has never been stored.
     */
    private void showTimePicker(String time, int target) {
        SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
        boolean show24hFormat = settings.getBoolean("show24hForCalendar", true);
        TimePickerDialog.OnTimeSetListener listener = (view, hour, minute) -> this.onTimeSet(target, view, hour, minute);

        try {
            // The dialog opens on the time parsed from the label's current text. Text that
            // parseTime rejects with either caught exception only prints the stack trace, and no
            // dialog appears.
            int[] hour = CommonUtils.parseTime(time);
            TimePickerDialog dialog = new TimePickerDialog(this, listener, hour[0], hour[1], show24hFormat);
            dialog.show();

        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
    }


    /**
     * Code 3073 is the only one handleMessage acts on. The 500 ms delay means processUpdate runs
     * later on the handler's looper, not inside the method that posted it.
     */
    private void sendUpdateMessage(ConnectionConfig device) {
        Message msg = Message.obtain();
        msg.what = 3073;
        msg.obj = device;

        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * Attached only to the address and port inputs, after their initial text is set. Any edit
     * marks the entry changed and sets pushSupported, so the save path runs the push steps again;
     * renaming alone does not set deviceChanged.
     */
    private final TextWatcher inputWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            deviceChanged = true;
            device.pushSupported = true;
        }

        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Follows the auto-login box. Disabling clears the hints but keeps any typed text, because
     * collectFormData already blanks username and password when autoLogin is off.
     */
    private void updatePasswordFields(boolean enable) {
        if (enable) {
            idInput.setHint(Localizer.translate("l10n_input_required"));
            passwordInput.setHint(Localizer.translate("l10n_input_optional"));
        } else {
            idInput.setHint(null);
            passwordInput.setHint(null);
        }

        idInput.setEnabled(enable);
        passwordInput.setEnabled(enable);
    }


    /**
     * Copies the edited connection and push settings onto the stored entry found by uuid. Returns
     * false with nothing applied when pushSetting or the stored entry is missing.
     */
    private boolean applyDeviceChanges() {
        if (this.device.pushSetting == null) {
            return false;
        }

        ConnectionConfig prev = PlaylistStore.findByKey(this.device.deviceUuid);
        if (prev == null) {
            return false;
        }

        // Push values are read from the controls only when the user touched one and
        // initPushSection actually built them; otherwise the pushSetting held in device is copied
        // as it is.
        if (pushSettingChanged && pushTypeSpinner != null) {
            // Spinner positions map to minutes, and position 0 is raised to the 30 s floor.
            // Position 0 gives 0 and becomes 30; position 4 gives 240.
            int interval = pushIntervalSpinner.getSelectedItemPosition() * 60;
            if (interval < 30) {
                interval = 30;
            }

            // This must run before prev.pushSupported is overwritten below, so
            // pushSettingApplyPending takes the value stored before this edit. processUpdate
            // applies the push setting only while that flag is set.
            prev.pushSettingApplyPending = prev.pushSupported;

            this.device.pushSetting.sendType = pushTypeSpinner.getSelectedItemPosition();
            this.device.pushSetting.interval = interval;

            // Bit 1 holds the HDD box and bit 2 the connection-info box, so both checked gives 3;
            // updatePushFields decodes the same bits.
            this.device.pushSetting.sendFlags = (byte) ((pushHddCheck.isChecked() ? 1 : 0) |
                    (pushConnInfoCheck.isChecked() ? 2 : 0));
        }

        // The edited push state is copied onto the stored entry prev, which is the object
        // sendUpdateMessage hands to processUpdate. The early check above guarantees that
        // device.pushSetting is not null for the clone.
        prev.pushSupported = this.device.pushSupported;
        prev.pushModeFetchPending = this.device.pushModeFetchPending;
        prev.pushSetting = this.device.pushSetting.clone();
        prev.tokenRegisterFailed = false;
        // The save steps connect a session of their own, not the one the reload carried over.
        prev.copyConnectState(new ConnectionConfig());

        // Returning true means the update chain now owns closing the screen, so saveDevice returns
        // false and onSaveClick leaves the screen open.
        if (deviceChanged || prev.pushSettingApplyPending) {
            sendUpdateMessage(prev);
            return true;
        }

        // With no connection work needed, prev is written directly. Returning false lets
        // saveDevice return true, and the caller finishes right away.
        DeviceDatabase2.saveDevice(prev, true);
        return false;
    }

    /**
     * Magic IP mode is stored as port 0. collectFormData writes 0 when the box is checked, and
     * initServerSection and onCreate treat userDataPort == 0 as magic IP on load.
     */
    private void updateMagicIpMode(boolean enable) {
        if (enable) {
            ipLabel.setText(Localizer.translate("l10n_magic_ip_name"));
            portLayer.setVisibility(View.GONE);
            portInput.setHint(null);
            portInput.setEnabled(false);
        } else {
            ipLabel.setText(Localizer.translate("l10n_ip_address"));
            portLayer.setVisibility(View.VISIBLE);
            portInput.setHint(Localizer.translate("l10n_input_required"));
            portInput.setEnabled(true);
        }
    }

    /**
     * The header text's selected state acts as the expanded flag, and the split line shows only
     * while the section is collapsed.
     */
    private void updateOptionVisibility() {
        if (optionSectionText.isSelected()) {
            optionLayer.setVisibility(View.VISIBLE);
            optionSplitLine.setVisibility(View.GONE);
        } else {
            optionLayer.setVisibility(View.GONE);
            optionSplitLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stored primary id equal to this uuid with the box unchecked: the key is removed. Box
     * checked: this uuid is stored, replacing any other. Otherwise nothing changes, so unchecking
     * a device that was not primary leaves the other device's id in place.
     */
    private void savePrimaryDevicePref() {
        SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
        String primaryDeviceID = settings.getString("primaryDeviceID", null);

        if (primaryDeviceID != null && primaryDeviceID.equals(this.device.deviceUuid) &&
                !primaryDeviceCheck.isChecked()) {
            settings.edit().remove("primaryDeviceID").apply();
        } else if (primaryDeviceCheck.isChecked()) {
            settings.edit().putString("primaryDeviceID", this.device.deviceUuid).apply();
        }
    }

    private void updatePushControls(boolean disable) {
        if (pushTypeSpinner == null || this.device.pushSetting == null) {
            Log.w("3R_EditDevice", "Push notification related view does not initialized");
            return;
        }

        // Positions follow the adapter order in initPushSection: 0 never, 1 always, 2 timer, and
        // only timer mode shows the time range. Start and end are stored in seconds and converted
        // to milliseconds for formatting, so 3600 becomes 3600000. With disable or
        // tokenRegisterFailed set, both times show the unknown text.
        if (!disable && !this.device.tokenRegisterFailed) {
            int sendType = pushTypeSpinner.getSelectedItemPosition();
            if (sendType == 2) {
                pushStartTimeText.setEnabled(true);
                pushEndTimeText.setEnabled(true);

                String timeInfo = CommonUtils.formatTime(getBaseContext(), true,
                        this.device.pushSetting.startTime * 1000L);
                pushStartTimeText.setText(timeInfo);

                timeInfo = CommonUtils.formatTime(getBaseContext(), true,
                        this.device.pushSetting.endTime * 1000L);
                pushEndTimeText.setText(timeInfo);
            } else {
                pushStartTimeText.setEnabled(false);
                pushEndTimeText.setEnabled(false);

                String placeHolder = "-- : --";
                pushStartTimeText.setText(placeHolder);
                pushEndTimeText.setText(placeHolder);
            }

        } else {
            pushStartTimeText.setEnabled(false);
            pushEndTimeText.setEnabled(false);

            String unknownText = Localizer.translate("l10n_push_send_unknown");
            pushStartTimeText.setText(unknownText);
            pushEndTimeText.setText(unknownText);

        }

        // Enabled state follows only the disable argument, so tokenRegisterFailed alone shows the
        // unknown text but leaves the controls usable.
        pushHddCheck.setEnabled(!disable);
        pushConnInfoCheck.setEnabled(!disable);
        pushIntervalSpinner.setEnabled(!disable);
        pushTypeSpinner.setEnabled(!disable);

        // Reached on every call that passes the null guard; the early return leaves
        // suppressSpinnerEvent as it is.
        this.suppressSpinnerEvent = false;
    }

    /**
     * Returns false only for a bad port while magic IP is off, and onSaveClick then shows the
     * invalid-port alert. The remaining checks are left to validateForm.
     */
    private boolean collectFormData() {
        // A missing or empty uuid forces the address fields to be read, so a new entry always
        // stores what was typed.
        if (this.device.deviceUuid == null || this.device.deviceUuid.isEmpty()) {
            this.device.pushSupported = true;
            this.deviceChanged = true;
        }

        boolean magicIp = magicIpCheck.isChecked();

        // parseInt falls back to -1. An empty field gives -1, and 70000 is above 65535, so both
        // return false. With magic IP on, the text is ignored and port 0 is stored.
        int port = DsConverter.parseInt(portInput.getText().toString(), -1);
        int portValue = magicIp ? 0 : port;

        if (!magicIp && (port < 1 || port > 65535)) {
            return false;
        }

        this.device.eventRecordsOnly = eventRecordCheck.isChecked();
        this.device.enableRelay = enhancedSearchCheck.isChecked();
        this.device.highRes1Div = highResCheck.isChecked();
        this.device.autoLogin = autoLoginCheck.isChecked();
        this.device.encryptedCredentials = encryptionCheck.isChecked();

        this.device.name = nameInput.getText().toString().trim();

        // Addresses are replaced only when deviceChanged; an edit that touches only options keeps
        // the stored addresses and port.
        if (this.deviceChanged) {
            String address = addressInput.getText().toString().trim();

            this.device.resetAddresses();
            this.device.userDataAddr = address;
            this.device.userDataPort = portValue;
        }

        // With auto-login off, stored credentials are blanked even if the fields still hold text.
        if (this.device.autoLogin) {
            this.device.username = idInput.getText().toString().trim();
            this.device.password = passwordInput.getText().toString();
        } else {
            this.device.username = "";
            this.device.password = "";
        }

        // Cleared on every save; onLoginSubmit sets them again if the login dialog is used during
        // this screen's connection.
        this.device.loginUser = null;
        this.device.loginPassword = null;

        // The username is encrypted on every encrypted save. The password is encrypted only when
        // passwordChanged is false, so a loaded password left untouched is not run through
        // encryptPassword again.
        if (this.device.encryptedCredentials) {
            this.device.encryptUsername();

            if (!this.passwordChanged) {
                this.device.encryptPassword();
            }
        }

        return true;
    }

    /**
     * Returns true when a check fails. Checks run in the order name, address, port and username,
     * and only the first failure's toast shows. The username check applies only with auto-login
     * on.
     */
    private boolean validateForm() {
        if (this.device.name == null || this.device.name.isEmpty()) {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_no_device_name"), Toast.LENGTH_SHORT);
            return true;
        }

        if (this.device.userDataAddr == null || this.device.userDataAddr.isEmpty()) {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_no_device_address"), Toast.LENGTH_SHORT);
            return true;
        }

        if (!magicIpCheck.isChecked() && this.device.userDataPort < 1) {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_no_device_port"), Toast.LENGTH_SHORT);
            return true;
        }

        if (this.device.autoLogin && (this.device.username == null || this.device.username.isEmpty())) {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_no_device_id"), Toast.LENGTH_SHORT);
            return true;
        }

        return false;
    }

    /**
     * One pass runs steps until one starts a request. An early return waits for the callback that
     * reports that request, and the callback posts the next message. The only non-push work is the
     * final disconnect or close.
     */
    private void processUpdate(Message msg) {
        ConnectionConfig device;

        try {
            // A message object that is not a ConnectionConfig throws ClassCastException here. It
            // is caught and becomes null, so the pass does nothing.
            device = (ConnectionConfig) msg.obj;
        } catch (Exception e) {
            e.printStackTrace();

            device = null;
        }

        if (device == null) {
            return;
        }

        if (this.draClient == null) {
            return;
        }

        // Making this entry current is what the uuid checks in every callback compare against.
        // Without it, callbacks for the saved entry would be ignored.
        PlaylistStore.setCurrent(device);

        // The push steps run only for a push-capable entry whose token registration has not
        // failed; otherwise the pass goes straight to disconnect or close.
        if (device.pushSupported && !device.tokenRegisterFailed) {
            if (!device.detailsLoaded) {
                DeviceDatabase2.fillDeviceDetails(device);
            }

            // onConnected posts the next message, and the following pass starts at the step after
            // this one.
            if (!device.liveConnected) {
                this.draClient.connectDevice(device, true, false);
                return;
            }

            // Zero means support was never checked; onPushSupportChecked writes 1 and posts again.
            if (device.tokenRegisterTime == 0) {
                this.draClient.checkPushSupport(device);
                return;
            }

            // The flag is cleared before the request so the fetch happens once. A result of 0 ends
            // this pass and waits for onPushEventSettings; any other result falls through to the
            // next step in the same pass.
            if (device.pushModeFetchPending) {
                device.pushModeFetchPending = false;

                if (this.draClient.getPushSendMode(device) == 0) {
                    return;
                }
            }

            // A result of 0 waits for onPushTokenResult, which clears pushSettingApplyPending
            // before posting, so the next pass skips this step.
            if (device.pushSettingApplyPending && this.draClient.applyPushEventSetting(device) == 0) {
                return;
            }

            // tokenRegisterTime also serves as a step marker. 0 means push support was never
            // checked. 1 is written by onPushSupportChecked, so this test passes and the
            // token is registered next. A real timestamp written by onPushTokenRegistered skips
            // registration for 60 s; a token set 20 s ago gives tokenRegisterTime > now - 60000, so
            // this step is skipped.
            if (device.tokenRegisterTime < System.currentTimeMillis() - 60000L) {
                // Sends both the current and the previous token from PlaylistStore. A result of 0
                // waits for onPushTokenRegistered, which stores a real timestamp that keeps this
                // step from repeating within 60 s.
                int result = this.draClient.registerPushToken(device, PlaylistStore.getCurrentToken(), PlaylistStore.getPreviousToken());
                if (result == 0) {
                    return;
                }
            }

            // In the final step, a connected device is disconnected and
            // onConnectionClosed closes the screen. Otherwise a saved form closes right away.
            if (device.liveConnected) {
                this.draClient.disconnectDevice(device);
            } else if (this.saved) {
                setResult(RESULT_OK);
                finish();
            }

        } else {
            if (device.liveConnected) {
                this.draClient.disconnectDevice(device);
            } else if (this.saved) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Returning false lets Handler run its own handleMessage as well; the plain Handler built in
     * initDeviceConnection leaves that empty.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3073:
                processUpdate(msg);
                return false;

            default:
                return false;
        }
    }

    /**
     * Makes the form's entry current and clears any earlier token failure before callbacks can
     * arrive. The connection manager is shared through getInstance, and onResume registers the
     * callback again.
     */
    private void initDeviceConnection() {
        PlaylistStore.setCurrent(this.device);
        this.device.inUse = true;
        this.device.tokenRegisterFailed = false;

        this.draClient = DraConnectionManager.getInstance(getBaseContext());
        this.draClient.setCallback(this);

        Dra2JniLib.setStreamListener(this);
        // The handler is created before the connect below, because onConnected calls
        // sendUpdateMessage, which needs it.
        this.handler = new Handler(Looper.myLooper(), this::handleMessage);

        // An entry that still has to fetch its push mode connects at once. onConnected then starts
        // processUpdate, which performs the fetch.
        if (this.device.pushSupported && this.device.pushModeFetchPending) {
            this.draClient.connectDevice(device, true, false);
        }
    }

    /**
     * A uuid marks an existing entry, so the title shows edit text; otherwise it shows add text.
     */
    private void initTitleBar() {
        TextView titleText = findViewById(R.id.title_text);

        if (this.device.deviceUuid != null) {
            titleText.setText(Localizer.translate("l10n_edit_device"));
        } else {
            titleText.setText(Localizer.translate("l10n_add_device"));
        }

        ImageButton closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this::onCloseClick);

        ImageButton saveBtn = findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(this::onSaveClick);
    }

    @SuppressLint("CutPasteId")
    private void initServerSection() {
        TextView textView = findViewById(R.id.server_section_text);
        textView.setText(Localizer.translate("l10n_server_info"));

        View layer = findViewById(R.id.device_name_layer);
        textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_name"));

        nameInput = layer.findViewById(R.id.input);
        nameInput.setText(this.device.name);
        nameInput.setHint(Localizer.translate("l10n_input_required"));
        nameInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        layer = findViewById(R.id.magic_ip_layer);
        CheckBox checkBox = layer.findViewById(R.id.checkbox);
        checkBox.setText(Localizer.translate("l10n_magic_ip"));

        magicIpCheck = layer.findViewById(R.id.checkbox);
        // Port 0 shows the box checked. The listener is attached afterwards, so this initial state
        // does not mark the entry changed.
        magicIpCheck.setChecked(this.device.userDataPort == 0);
        magicIpCheck.setOnCheckedChangeListener(this::onMagicIpChanged);

        layer = findViewById(R.id.address_layer);
        ipLabel = layer.findViewById(R.id.label_text);

        addressInput = layer.findViewById(R.id.input);
        addressInput.setText(this.device.userDataAddr);
        addressInput.setHint(Localizer.translate("l10n_input_required"));
        addressInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // Watchers are attached after setText, so filling in the stored values does not set
        // deviceChanged.
        addressInput.addTextChangedListener(this.inputWatcher);

        portLayer = findViewById(R.id.port_layer);
        textView = portLayer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_port"));

        portInput = portLayer.findViewById(R.id.input);
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // A port of 0 or below leaves the field empty, which is how magic IP entries show.
        int port = this.device.userDataPort;
        if (port > 0) {
            portInput.setText(String.valueOf(port));
        }

        portInput.addTextChangedListener(this.inputWatcher);
    }

    @SuppressLint("CutPasteId")
    private void initLoginSection() {
        TextView textView = findViewById(R.id.login_section_text);
        textView.setText(Localizer.translate("l10n_login_info"));

        View layer = findViewById(R.id.id_layer);
        textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_id"));

        idInput = layer.findViewById(R.id.input);
        idInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        // The username is shown decrypted, and only when auto-login keeps stored credentials.
        if (this.device.autoLogin) {
            idInput.setText(this.device.getDecryptedUsername());
        }

        layer = findViewById(R.id.password_layer);
        textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_password"));

        passwordInput = layer.findViewById(R.id.input);
        if (this.device.autoLogin) {
            // The stored password text goes in as is, and passwordChanged takes the encrypted
            // flag, so an encrypted password cannot be edited in place.
            passwordInput.setText(this.device.password);
            passwordChanged = this.device.encryptedCredentials;
        }

        // While passwordChanged is set, the first change clears the flag, empties the field and
        // explains why. The flag is cleared before setText(""), so the change that setText("")
        // triggers does not repeat this.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordChanged) {
                    passwordChanged = false;

                    if (passwordInput.getText().length() > 0) {
                        passwordInput.setText("");

                        String title = Localizer.translate("l10n_info");
                        String message = Localizer.translate("l10n_modify_encrypt_pass");

                        showAlert(title, message);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        layer = findViewById(R.id.change_password_layer);
        layer.setOnClickListener(this::onChangePasswordClick);

        textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_change_password"));

        // The change-password row is built with its label and click handler but starts hidden.
        layer.setVisibility(View.GONE);
    }

    @SuppressLint("CutPasteId")
    private void initOptionSection() {
        optionSectionText = findViewById(R.id.option_section_text);
        optionSectionText.setText(Localizer.translate("l10n_options"));
        optionSectionText.setOnClickListener(this::onOptionsClick);

        optionLayer = findViewById(R.id.option_section_layer);

        optionSplitLine = findViewById(R.id.option_split_line);

        SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
        String primaryDeviceID = settings.getString("primaryDeviceID", null);

        View layer = findViewById(R.id.primary_device_layer);

        CheckBox checkBox = layer.findViewById(R.id.checkbox);
        checkBox.setText(Localizer.translate("l10n_primary_device"));

        TextView textView = layer.findViewById(R.id.desc_text);
        textView.setText(Localizer.translate("l10n_primary_device_desc"));
        textView.setVisibility(View.VISIBLE);

        primaryDeviceCheck = layer.findViewById(R.id.checkbox);
        // Checked only when the stored primary id equals this entry's uuid; a new entry without a
        // uuid never starts checked.
        primaryDeviceCheck.setChecked(this.device.deviceUuid != null &&
                this.device.deviceUuid.equals(primaryDeviceID));

        layer = findViewById(R.id.event_record_layer);
        checkBox = layer.findViewById(R.id.checkbox);
        checkBox.setText(Localizer.translate("l10n_event_record_only"));

        eventRecordCheck = layer.findViewById(R.id.checkbox);
        eventRecordCheck.setChecked(this.device.eventRecordsOnly);

        layer = findViewById(R.id.adv_search_layer);
        checkBox = layer.findViewById(R.id.checkbox);
        checkBox.setText(Localizer.translate("l10n_enhanced_search"));

        enhancedSearchCheck = layer.findViewById(R.id.checkbox);
        enhancedSearchCheck.setChecked(this.device.enableRelay);

        layer = findViewById(R.id.highres_1div_layer);
        checkBox = layer.findViewById(R.id.checkbox);
        checkBox.setText(Localizer.translate("l10n_highres_channel"));

        highResCheck = layer.findViewById(R.id.checkbox);
        highResCheck.setChecked(this.device.highRes1Div);

        layer = findViewById(R.id.auto_login_layer);
        checkBox = layer.findViewById(R.id.checkbox);
        checkBox.setText(Localizer.translate("l10n_auto_login"));

        autoLoginCheck = layer.findViewById(R.id.checkbox);
        autoLoginCheck.setChecked(this.device.autoLogin);
        autoLoginCheck.setOnCheckedChangeListener(this::onAutoLoginChanged);

        layer = findViewById(R.id.crypto_layer);
        checkBox = layer.findViewById(R.id.checkbox);
        checkBox.setText(Localizer.translate("l10n_encryption"));

        encryptionCheck = layer.findViewById(R.id.checkbox);
        encryptionCheck.setChecked(this.device.encryptedCredentials);
        // Listeners go on after setChecked, so the loaded values do not run onAutoLoginChanged or
        // onEncryptionChanged.
        encryptionCheck.setOnCheckedChangeListener(this::onEncryptionChanged);

        updateOptionVisibility();
    }

    @SuppressLint("CutPasteId")
    private void initPushSection() {
        if (this.device.pushDeviceId == null || this.device.pushDeviceId.isEmpty()) {
            // Push settings are shown only once a push token is set
            return;
        }

        // A default push config is created so the controls below always have one to read and
        // write. This method can run again from onPushTokenRegistered once pushDeviceId is set, and
        // it then looks up views and rebuilds adapters again.
        if (this.device.pushSetting == null) {
            this.device.pushSetting = new ConnectionInfo(null);
        }

        pushSectionText = findViewById(R.id.push_noti_section_text);
        pushSectionText.setVisibility(View.VISIBLE);
        pushSectionText.setText(Localizer.translate("l10n_push_send_setting"));
        pushSectionText.setOnClickListener(this::onPushSectionClick);

        View layer = findViewById(R.id.push_noti_type_layer);
        layer.setVisibility(View.VISIBLE);

        TextView textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_push_send_type"));

        // Adapter order defines the stored sendType: 0 never, 1 always, 2 timer. updatePushFields
        // selects by that number, and onTimeSet and the time rows test for 2.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner_right);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add(Localizer.translate("l10n_push_type_never"));
        adapter.add(Localizer.translate("l10n_push_type_always"));
        adapter.add(Localizer.translate("l10n_push_type_timer"));

        pushTypeSpinner = layer.findViewById(R.id.data_spinner);
        pushTypeSpinner.setAdapter(adapter);
        pushTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection made from code by updatePushFields is ignored once. Any later
                // selection counts as a user edit and refreshes the time rows.
                if (suppressSpinnerEvent) {
                    suppressSpinnerEvent = false;
                } else {
                    pushSettingChanged = true;
                    updatePushControls(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        layer = findViewById(R.id.push_noti_start_time_layer);
        layer.setVisibility(View.VISIBLE);
        layer.setOnClickListener(this::onStartTimeClick);

        textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_start_push_send"));

        pushStartTimeText = layer.findViewById(R.id.meta_text);

        layer = findViewById(R.id.push_noti_end_time_layer);
        layer.setVisibility(View.VISIBLE);
        layer.setOnClickListener(this::onEndTimeClick);

        textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_end_push_send"));

        pushEndTimeText = layer.findViewById(R.id.meta_text);

        layer = findViewById(R.id.push_noti_sensor_layer);
        layer.setVisibility(View.VISIBLE);
        layer.setOnClickListener(this::onPushSensorClick);

        textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_set_push_sensor"));

        layer = findViewById(R.id.push_noti_video_layer);
        layer.setVisibility(View.VISIBLE);
        layer.setOnClickListener(this::onPushVideoClick);

        textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_set_push_video"));

        layer = findViewById(R.id.push_noti_hdd_layer);
        layer.setVisibility(View.VISIBLE);

        CheckBox checkBox = layer.findViewById(R.id.checkbox);
        checkBox.setText(Localizer.translate("l10n_set_push_hdd"));

        pushHddCheck = layer.findViewById(R.id.checkbox);
        // Both boxes start unchecked, and updatePushFields below sets them from sendFlags.
        pushHddCheck.setChecked(false);
        pushHddCheck.setOnCheckedChangeListener(this::onPushHddChanged);

        layer = findViewById(R.id.push_noti_conn_info_layer);
        layer.setVisibility(View.VISIBLE);

        checkBox = layer.findViewById(R.id.checkbox);
        checkBox.setText(Localizer.translate("l10n_set_push_conn_info"));

        pushConnInfoCheck = layer.findViewById(R.id.checkbox);
        pushConnInfoCheck.setChecked(false);
        pushConnInfoCheck.setOnCheckedChangeListener(this::onConnInfoChanged);

        layer = findViewById(R.id.push_noti_interval_layer);
        layer.setVisibility(View.VISIBLE);

        textView = layer.findViewById(R.id.label_text);
        textView.setText(Localizer.translate("l10n_set_push_interval"));

        // Position p is saved as p * 60 seconds, with position 0 raised to 30 to match its label.
        // Position 10 stores 600, which updatePushFields maps back to position 10.
        adapter = new ArrayAdapter<>(this, R.layout.item_spinner_right);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.add("30" + Localizer.translate("l10n_interval_second"));
        adapter.add("1" + Localizer.translate("l10n_interval_minute"));
        adapter.add("2" + Localizer.translate("l10n_interval_minute"));
        adapter.add("3" + Localizer.translate("l10n_interval_minute"));
        adapter.add("4" + Localizer.translate("l10n_interval_minute"));
        adapter.add("5" + Localizer.translate("l10n_interval_minute"));
        adapter.add("6" + Localizer.translate("l10n_interval_minute"));
        adapter.add("7" + Localizer.translate("l10n_interval_minute"));
        adapter.add("8" + Localizer.translate("l10n_interval_minute"));
        adapter.add("9" + Localizer.translate("l10n_interval_minute"));
        adapter.add("10" + Localizer.translate("l10n_interval_minute"));

        pushIntervalSpinner = layer.findViewById(R.id.data_spinner);
        pushIntervalSpinner.setAdapter(adapter);
        pushIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (suppressSpinnerEvent) {
                    suppressSpinnerEvent = false;
                } else {
                    pushSettingChanged = true;
                    updatePushControls(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fields are filled first so updatePushControls sees the stored sendType when it decides
        // whether the time rows show times.
        updatePushFields();
        updatePushControls(false);
    }

    /**
     * The QR code appears only for entries that already have a uuid. The bitmap is a 180 dp square
     * holding the text DeviceCodec.toQrText builds from device.
     */
    private void initQrSection() {
        TextView textView = findViewById(R.id.qr_section_text);
        textView.setText(Localizer.translate("l10n_qr_export"));

        ImageView qrCodeImageView = findViewById(R.id.qr_code_image);

        if (this.device.deviceUuid != null) {
            int qrSize = (int) DisplayGlobals.dpToPx(180.0F);

            String deviceStr = DeviceCodec.toQrText(this.device);
            Bitmap qrCodeBitmap = DeviceCodec.createQrCode(deviceStr, qrSize, qrSize, false);

            qrCodeImageView.setImageBitmap(qrCodeBitmap);
        } else {
            textView.setVisibility(View.GONE);
            qrCodeImageView.setVisibility(View.GONE);
        }
    }

    private void onChangePasswordClick(View view) {
        showChangePasswordDialog();
    }

    private void onOptionsClick(View view) {
        optionSectionText.setSelected(!optionSectionText.isSelected());

        updateOptionVisibility();
    }

    private void onAutoLoginChanged(CompoundButton buttonView, boolean isChecked) {
        updatePasswordFields(isChecked);
    }

    /**
     * Turning encryption off while the loaded encrypted password is still untouched clears the
     * field and alerts. The flag is cleared first, so the password watcher does nothing on the
     * resulting change.
     */
    private void onEncryptionChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked && passwordChanged) {
            passwordChanged = false;

            if (passwordInput.getText().length() > 0) {
                passwordInput.setText("");

                String title = Localizer.translate("l10n_info");
                String message = Localizer.translate("l10n_decrypt_password");

                showAlert(title, message);
            }
        }
    }

    /**
     * Counts as a push edit only while the box is enabled; updatePushControls(true) disables it
     * after a failed connect.
     */
    private void onConnInfoChanged(CompoundButton buttonView, boolean isChecked) {
        if (!pushConnInfoCheck.isEnabled()) {
            return;
        }

        this.pushSettingChanged = true;
    }

    /**
     * Toggles the header's selected state and refreshes the controls; only the selected flag
     * changes, and no rows are hidden here.
     */
    private void onPushSectionClick(View view) {
        pushSectionText.setSelected(!pushSectionText.isSelected());

        updatePushControls(false);
    }

    /**
     * Time editing works only in timer mode, position 2. The label's current text is the picker's
     * starting value.
     */
    private void onStartTimeClick(View view) {
        if (this.pushTypeSpinner.getSelectedItemPosition() != 2) {
            return;
        }

        String text = this.pushStartTimeText.getText().toString();
        showTimePicker(text, 0);
    }

    private void onEndTimeClick(View view) {
        if (this.pushTypeSpinner.getSelectedItemPosition() != 2) {
            return;
        }

        String text = this.pushEndTimeText.getText().toString();
        showTimePicker(text, 1);
    }

    /**
     * Runs only while the push controls are enabled, judged by the HDD box. The entry goes to
     * EditDevicePush through PlaylistStore.setLast, the same hand-off onCreate reads with getLast,
     * and settingType 1 is used here while the video row passes 2.
     */
    private void onPushSensorClick(View view) {
        if (!pushHddCheck.isEnabled()) {
            return;
        }

        PlaylistStore.setLast(this.device);

        Intent intent = new Intent(getBaseContext(), EditDevicePush.class);
        intent.putExtra("settingType", 1);
        startActivity(intent);
    }

    private void onPushVideoClick(View view) {
        if (!pushHddCheck.isEnabled()) {
            return;
        }

        PlaylistStore.setLast(this.device);

        Intent intent = new Intent(getBaseContext(), EditDevicePush.class);
        intent.putExtra("settingType", 2);
        startActivity(intent);
    }

    private void onPushHddChanged(CompoundButton buttonView, boolean isChecked) {
        if (!pushHddCheck.isEnabled()) {
            return;
        }

        this.pushSettingChanged = true;
    }

    /**
     * Switching the mode changes the stored address form, so the entry is marked changed and push
     * support is rechecked on save.
     */
    private void onMagicIpChanged(CompoundButton buttonView, boolean isChecked) {
        updateMagicIpMode(isChecked);

        this.deviceChanged = true;
        this.device.pushSupported = true;
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * The form is read before it is checked; a false from collectFormData means an out-of-range
     * port and shows its own alert, which stops the save.
     */
    private void onSaveClick(View view) {
        if (!collectFormData()) {
            String title = Localizer.translate("l10n_info");
            String message = Localizer.translate("l10n_invalid_device_port");

            showAlert(title, message);
            return;
        }

        if (validateForm()) {
            return;
        }

        // An existing entry finishes only when saveDevice returns true, meaning no connection work
        // is left.
        if (this.device.deviceUuid != null) {
            // Update device
            if (saveDevice()) {
                finish();
            }

        } else {
            // A new entry matching a stored one is not saved until the user confirms in
            // showDuplicateDialog.
            ConnectionConfig otherDevice = DeviceCodec.findDuplicate(this.device, false);

            if (otherDevice != null) {
                showDuplicateDialog(otherDevice);
            } else if (saveDevice()) {
                finish();
            }
        }
    }

    private void showChangePasswordDialog() {
        String title = Localizer.translate("l10n_change_password");

        ViewGroup layout = (ViewGroup) View.inflate(getBaseContext(), R.layout.popup_password, null);

        EditText newPasswordInput = layout.findViewById(R.id.new_pw_input);
        EditText confirmInput = layout.findViewById(R.id.confirm_input);

        newPasswordInput.setHint(Localizer.translate("l10n_new_password"));
        confirmInput.setHint(Localizer.translate("l10n_confirm_password"));

        this.passwordController = new PasswordStrengthWatcher(newPasswordInput, confirmInput);
        this.passwordController.setRules(false, true, false, true, true);

        // The dialog cannot be cancelled by back or outside taps; it is dismissed through its
        // negative button.
        this.passwordDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(Localizer.translate("l10n_okay"), null)
                .setNegativeButton(Localizer.translate("l10n_cancel"), EditDevice::onPasswordCancel)
                .setOnDismissListener(this::onPasswordDialogDismiss)
                .setCancelable(false)
                .show();


        // The positive button's click is replaced after show(), because getButton returns the
        // button only once the dialog is shown. Replacing it also removes the builder's automatic
        // dismiss for that button.
        this.passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(EditDevice::onPasswordConfirmClick);
    }

    private static void onPasswordConfirmClick(View v) {

    }

    private static void onPasswordCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onPasswordDialogDismiss(DialogInterface dialog) {
        this.passwordDialog = null;
        this.passwordController = null;
    }

    /**
     * The message names the matching entry. Confirming saves anyway through onRegisterConfirm, and
     * cancelling only closes the dialog.
     */
    private void showDuplicateDialog(ConnectionConfig other) {
        String title = Localizer.translate("l10n_info");
        String message = Localizer.translateFormat("l10n_device_already_register", other.name);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localizer.translate("l10n_okay"), this::onRegisterConfirm)
                .setNegativeButton(Localizer.translate("l10n_cancel"), EditDevice::dismissAlertDialog)
                .setCancelable(true)
                .show();
    }

    private void onRegisterConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (saveDevice()) {
            finish();
        }
    }

    private static void dismissAlertDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The local inputs hide the class's idInput and passwordInput fields, and the values go only
     * to the target entry. The dialog can be closed only through its buttons.
     */
    public void showLoginDialog(ConnectionConfig target) {
        View layout = View.inflate(this, R.layout.popup_login, null);

        EditText idInput = layout.findViewById(R.id.id_input);
        EditText passwordInput = layout.findViewById(R.id.pw_input);

        idInput.setHint(Localizer.translate("l10n_id"));
        passwordInput.setHint(Localizer.translate("l10n_password"));

        new AlertDialog.Builder(this)
                .setTitle(target.name)
                .setMessage(Localizer.translate("l10n_input_push_account"))
                .setView(layout)
                .setPositiveButton(Localizer.translate("l10n_okay"), (dialog, which) -> onLoginSubmit(target, idInput, passwordInput, dialog, which))
                .setNegativeButton(Localizer.translate("l10n_cancel"), this::onLoginCancel)
                .setCancelable(false)
                .show();
    }

    /**
     * Credentials typed here go into loginUser and loginPassword, not the saved fields, and are
     * encrypted as keys when the entry uses encryption. The reconnect that follows runs
     * onConnecting, which clears loginRequired.
     */
    private void onLoginSubmit(ConnectionConfig target, EditText idInput, EditText pwInput, DialogInterface dialog, int which) {
        target.loginUser = idInput.getText().toString();
        target.loginPassword = pwInput.getText().toString();

        if (target.encryptedCredentials) {
            target.encryptKeys();
        }

        if (this.draClient != null) {
            this.draClient.connectDevice(target, true, false);
        }

        dialog.dismiss();
    }

    /**
     * Declining to log in still closes the screen when the entry was already saved, so the save's
     * RESULT_OK is returned.
     */
    private void onLoginCancel(DialogInterface dialog, int which) {
        dialog.dismiss();

        DisplayGlobals.showToast(getBaseContext(),
                Localizer.translate("l10n_failed_to_connect_device"), Toast.LENGTH_SHORT);

        if (this.saved) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * -1L is passed for the bound that is not being set. The label shows the formatted time, while
     * pushSetting stores the time of day in seconds.
     */
    private void onTimeSet(int target, TimePicker view, int hour, int minute) {
        String time = CommonUtils.formatHourMinute(getBaseContext(), hour, minute);
        long timeInSec = DsConverter.timeOfDayMillis(true, hour, minute, 0) / 1000L;

        // Without a push config the pick is dropped, and neither the label nor pushSetting
        // changes.
        if (this.device.pushSetting == null) {
            return;
        }

        if (target == 0) {
            pushStartTimeText.setText(time);
            this.device.pushSetting.setTimeRange(timeInSec, -1L);
        } else {
            pushEndTimeText.setText(time);
            this.device.pushSetting.setTimeRange(-1L, timeInSec);
        }

        pushSettingChanged = true;
    }

    private boolean saveDevice() {
        if (this.device.deviceUuid == null) {
            // A device without a uuid gets sortOrder one past the highest order in
            // PlaylistStore; with a maximum of 4 it gets 5.
            this.device.sortOrder = PlaylistStore.getMaxOrder() + 1;
            this.newDevice = true;
        }

        // A saved entry counts as fully loaded, so processUpdate does not reload its details from
        // the database.
        this.device.detailsLoaded = true;
        this.device.showRelayWarning = false;

        this.device.refreshTimestamp();
        this.device.fillDefaults();

        // Nothing after the write runs when the database rejects it, so saved stays false and the
        // screen stays open.
        if (!DeviceDatabase2.saveDevice(this.device, true)) {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_failed_to_save_device"), Toast.LENGTH_SHORT);
            return false;
        }

        setResult(RESULT_OK);
        // loadItems runs before applyDeviceChanges, which looks the entry up in PlaylistStore by
        // uuid.
        PlaylistStore.loadItems();

        savePrimaryDevicePref();
        this.saved = true;

        // A new entry always goes through the update chain, and false keeps the screen open until
        // that chain closes it. An existing entry closes now only when applyDeviceChanges started
        // no connection work.
        if (this.newDevice) {
            sendUpdateMessage(this.device);
        } else {
            if (applyDeviceChanges()) {
                return false;
            }

            setResult(RESULT_OK);
            return true;
        }

        return false;
    }

    /**
     * Decodes pushSetting into the controls and marks the section header selected. An interval of
     * 30 gives position 0 and 600 gives 10; flags of 3 check both boxes.
     */
    private void updatePushFields() {
        if (this.device.pushSetting == null) {
            return;
        }

        this.suppressSpinnerEvent = true;
        this.pushSectionText.setSelected(true);

        pushTypeSpinner.setSelection(this.device.pushSetting.sendType);
        pushIntervalSpinner.setSelection(this.device.pushSetting.interval / 60);

        boolean pushHdd = (this.device.pushSetting.sendFlags & 1) != 0;
        boolean pushConn = (this.device.pushSetting.sendFlags & 2) != 0;

        pushHddCheck.setChecked(pushHdd);
        pushConnInfoCheck.setChecked(pushConn);
    }

    @Override
    public void onDeviceChanged(ConnectionConfig target) {
        // Every change the connection manager reports is written with false as the second
        // argument, unlike the true used on this screen's own saves.
        DeviceDatabase2.saveDevice(target, false);
    }

    /**
     * Like every connection callback here, events for any entry other than PlaylistStore's current
     * one are ignored. A new attempt clears loginRequired.
     */
    @Override
    public void onConnecting(ConnectionConfig target) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " device connecting");
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Connecting] Device not matched, ignore");
            }
            return;
        }

        showProgress(Localizer.translate("l10n_progress_default"));
        this.loginRequired = false;
    }

    @Override
    public void onStreamStarted(ConnectionConfig target) {

    }

    @Override
    public void onDeviceReady(ConnectionConfig target) {

    }

    @Override
    public void onConnected(ConnectionConfig target) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " device connected");
        }
        if (isDestroyed()) {
            return;
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Connected] Device not matched, ignore");
            }
            return;
        }

        // Live video is requested once per entry so onLiveFrame can capture a thumbnail;
        // videoShown stops a second request.
        if (this.draClient != null && !target.videoShown) {
            this.draClient.showLive(target, 0, -1);
        }

        sendUpdateMessage(target);
    }

    @Override
    public void onStreamStopped(ConnectionConfig target) {

    }

    @Override
    public void onConnectFailed(ConnectionConfig target) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " device connect failed");
        }
        if (isDestroyed()) {
            return;
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Connect failed] Device not matched, ignore");
            }
            return;
        }

        hideProgress();

        // These three failure codes take the login path: login toast, loginRequired set, and the
        // login dialog unless auto-login supplies credentials.
        if (target.connectFailures == 24 ||
                target.connectFailures == 25 ||
                target.connectFailures == 26) {

            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_failed_to_connect_login"), Toast.LENGTH_SHORT);

            this.loginRequired = true;

            if (!target.autoLogin) {
                showLoginDialog(target);
            }
        } else {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_failed_to_connect_device"), Toast.LENGTH_SHORT);
        }

        // No update message is posted, so the chain stops here, and the push controls are disabled
        // with the unknown text.
        updatePushControls(true);
    }

    @Override
    public void onLoginInfoMissing(ConnectionConfig target) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " device has no connection info, requested");
        }
        if (isDestroyed()) {
            return;
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Request connect info] Device not matched, ignore");
            }
            return;
        }

        // The login dialog opens even when auto-login is set, since the device reported that it
        // has no login info.
        hideProgress();
        showLoginDialog(target);
    }

    @Override
    public void onConnectionClosed(ConnectionConfig target) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " device disconnected");
        }
        if (isDestroyed()) {
            return;
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Disconnected] Device not matched, ignore");
            }
            return;
        }

        hideProgress();

        // Disconnect is the final step of the chain; the screen closes only after a successful
        // save and with no login still pending.
        if (this.saved && !this.loginRequired) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDisconnecting(ConnectionConfig target) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " device disconnecting");
        }
    }

    @Override
    public void onConnectError(ConnectionConfig target, int errorCode) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " device disconnected by error: " + errorCode);
        }
        if (isDestroyed()) {
            return;
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Disconnect by error] Device not matched, ignore");
            }
            return;
        }

        hideProgress();

        // An error disconnect closes the screen under the same conditions as a normal one.
        if (this.saved && !this.loginRequired) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onPushSupportChecked(ConnectionConfig target, boolean support) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " supports push notification: " + support);
        }
        if (isDestroyed()) {
            return;
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Push support] Device not matched, ignore");
            }
            return;
        }

        // Only a newly added device reports missing push support to the user.
        if (this.newDevice && !support) {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_push_not_support"), Toast.LENGTH_LONG);
        }

        // tokenRegisterTime 1 marks the check as done while staying older than 60 s, so
        // processUpdate moves on to token registration. The relay and P2P flags are set opposite
        // to each other from the result.
        target.pushSupported = support;
        target.tokenRegisterTime = 1;
        target.relayEnabled = !support;
        target.p2pEnabled = support;

        // The result is written at once, and RESULT_OK is set so the caller knows the entry
        // changed even if the screen closes some other way.
        DeviceDatabase2.saveDevice(target, true);

        setResult(RESULT_OK);
        sendUpdateMessage(target);
    }

    @Override
    public void onPushEventSettings(ConnectionConfig target, ConnectionInfo config) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " push send mode received: " + config.isValid());
        }
        if (isDestroyed()) {
            return;
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Push get mode] Device not matched, ignore");
            }
            return;
        }

        // pushModeFetchPending was cleared before this request, so posting after a failed fetch
        // moves the chain forward instead of fetching again.
        if (!config.isValid()) {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_get_push_failed"), Toast.LENGTH_SHORT);

            sendUpdateMessage(target);
            return;
        }

        // The local entry takes the received object, while the stored entry gets a clone, so later
        // edits on this screen do not change the stored copy until a save.
        this.device.pushSetting = config;

        ConnectionConfig dbDevice = PlaylistStore.findByKey(this.device.deviceUuid);
        if (dbDevice != null) {
            dbDevice.pushModeFetchPending = false;
            dbDevice.pushSetting = config.clone();
        }

        // The controls are refreshed only when initPushSection has built them.
        if (this.pushTypeSpinner != null) {
            updatePushFields();
            updatePushControls(false);
        }

        sendUpdateMessage(target);
    }

    @Override
    public void onPushTokenResult(ConnectionConfig target, boolean success) {
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " push send mode changed: " + success);
        }
        if (isDestroyed()) {
            return;
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Push set mode] Device not matched, ignore");
            }
            return;
        }

        // A failed apply still clears the pending flag and posts, so the chain goes on to token
        // registration and disconnect.
        if (!success) {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_set_push_failed"), Toast.LENGTH_SHORT);

            target.pushSettingApplyPending = false;
            sendUpdateMessage(target);
            return;
        }

        if (target.pushSetting == null) {
            target.pushSetting = new ConnectionInfo(null);
        }

        // The confirmation toast names the mode now held in target.pushSetting: 0 never, 1 always,
        // anything else timer.
        if (this.pushSettingChanged) {
            int sendType = target.pushSetting.sendType;
            if (sendType == 0) {
                DisplayGlobals.showToast(getBaseContext(),
                        Localizer.translate("l10n_set_push_never"), Toast.LENGTH_SHORT);
            } else if (sendType == 1) {
                DisplayGlobals.showToast(getBaseContext(),
                        Localizer.translate("l10n_set_push_always"), Toast.LENGTH_SHORT);
            } else {
                DisplayGlobals.showToast(getBaseContext(),
                        Localizer.translate("l10n_set_push_timer"), Toast.LENGTH_SHORT);
            }
        }

        // pushSettingApplyPending is cleared whether or not the apply succeeded, so the next
        // processUpdate pass moves past this step instead of retrying it.
        target.pushSettingApplyPending = false;
        sendUpdateMessage(target);
    }

    @Override
    public void onDeviceMessage(ConnectionConfig target, boolean success, int code, String message) {

    }

    @Override
    public void onPushTokenRegistered(ConnectionConfig target, String sidName, boolean success) {
        // The token name is masked in the log whenever it is present.
        if (LogConfig.verbose) {
            Log.i("3R_EditDevice", "[CONN - EDIT] " + target.name + " token set: "
                    + (sidName != null && !sidName.isEmpty() ? "***" : sidName) + " (" + success + ")");
        }
        if (isDestroyed()) {
            return;
        }

        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        if (currentDevice == null || currentDevice.deviceUuid == null ||
                !currentDevice.deviceUuid.equals(target.deviceUuid)) {
            if (LogConfig.verbose) {
                Log.v("3R_EditDevice", "[Push token] Device not matched, ignore");
            }
            return;
        }

        // Local flag that hides the field of the same name; it is set only when a different,
        // non-empty token name was stored before this one.
        boolean deviceChanged = false;

        // Without a token name the entry stores the text "null" and sets tokenRegisterFailed. The
        // push section is still built, its controls show the unknown text, the failure alert
        // appears, and processUpdate takes its non-push branch.
        if (sidName == null || sidName.isEmpty()) {
            target.pushDeviceId = "null";
            target.tokenRegisterFailed = true;

        } else {
            if (target.pushDeviceId != null && !target.pushDeviceId.isEmpty() &&
                    !target.pushDeviceId.equals(sidName)) {
                if (LogConfig.verbose) {
                    Log.i("3R_EditDevice", "Device may changed");
                }

                deviceChanged = true;
            }

            target.pushDeviceId = sidName;
            // A real timestamp here makes processUpdate skip registration for the next 60 s.
            target.tokenRegisterTime = System.currentTimeMillis();
            target.tokenRegisterFailed = false;
        }

        DeviceDatabase2.saveDevice(target, true);

        // Now that pushDeviceId is set, the push section can be built. It may already exist from
        // onCreate and is then rebuilt.
        initPushSection();

        // Only one message shows: a failure alert first, then the new-device toast, then the
        // changed-device alert.
        if (!success || target.tokenRegisterFailed) {
            String title = Localizer.translate("l10n_info");
            String message = Localizer.translate("l10n_register_token_failed");

            showAlert(title, message);

        } else if (this.newDevice) {
            DisplayGlobals.showToast(getBaseContext(),
                    Localizer.translate("l10n_register_token_succeed"), Toast.LENGTH_LONG);

        } else if (deviceChanged) {
            String title = Localizer.translate("l10n_info");
            String message = Localizer.translateFormat("l10n_detect_device_changed", target.name);

            showAlert(title, message);
        }

        sendUpdateMessage(target);
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);

        // The hand-off is cleared as soon as it is read, so a later screen does not pick up this
        // entry; with nothing handed over the form starts empty.
        ConnectionConfig lastDevice = PlaylistStore.getLast();
        PlaylistStore.setLast(null);

        if (lastDevice != null) {
            this.device.copyFrom(lastDevice);
        }

        // Entries not flagged detailsLoaded are reloaded from the database. The flag is then set,
        // and processUpdate skips its reload for entries that carry it.
        if (!this.device.detailsLoaded) {
            DeviceDatabase2.fillDeviceDetails(this.device);

            this.device.detailsLoaded = true;
        }

        // initDeviceConnection runs last so the views exist before any callback it may trigger
        // tries to update them.
        initTitleBar();
        initServerSection();
        initLoginSection();
        initPushSection();
        initOptionSection();
        initQrSection();
        initDeviceConnection();

        // Listeners are not called for the states set during init, so magic IP and login-field
        // modes are applied here directly.
        updateMagicIpMode(this.device.userDataPort == 0);
        updatePasswordFields(this.device.autoLogin);

        // Background work is stopped while this screen owns the connection; onDestroy restarts it.
        if (this.draClient != null) {
            this.draClient.stopBackgroundProcess();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On close the device is disconnected, the last stored token change time (0 if none) goes
        // to the manager, and background work resumes.
        if (this.draClient != null) {
            this.draClient.disconnectDevice(this.device);

            SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
            long lastTime = settings.getLong("fcmTokenChangedTime", 0);

            this.draClient.setTokenUpdateTime(lastTime);
            this.draClient.startBackgroundProcess();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Callbacks are detached while paused and attached again in onResume, so a paused screen
        // receives no connection or stream events.
        if (this.draClient != null) {
            this.draClient.removeCallback(this);
            Dra2JniLib.resetStreamListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.draClient != null) {
            this.draClient.setCallback(this);
            Dra2JniLib.setStreamListener(this);
        }
    }

    @Override
    public void onLiveFrame(long handle, int channel, int mode, int dataType, int subType, int streamType, int frameNo, int subIndex, int frameIndex, int width, int height, boolean isKeyFrame) {
        // Frames are matched to an entry by live handle and handled only for PlaylistStore's
        // current entry.
        ConnectionConfig target = PlaylistStore.findByLiveHandle(handle);

        if (target == null || target != PlaylistStore.getCurrent()) {
            if (LogConfig.verbose) {
                Log.i("3R_EditDevice", "[Live AV] Device not matched, ignore");
            }
            return;
        }

        // Live display is stopped for every matching frame; only the first one, while videoShown
        // is unset, is captured.
        if (this.draClient != null) {
            this.draClient.stopShow(target);
        }

        if (target.videoShown) {
            return;
        }

        target.videoShown = true;
        // The bitmap takes the frame's own width and height in ARGB_8888 and is filled by
        // captureFrame before being stored under the entry's uuid.
        target.dvrImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Dra2JniLib.captureFrame(target.dvrImage, frameIndex);

        if (target.deviceUuid != null && target.dvrImage != null) {
            DeviceDatabase2.saveDvrImage(target.deviceUuid, target.dvrImage);
        }
    }

    @Override
    public void onAlarmEvent(ConnectionConfig target, int status) {

    }

    @Override
    public void onAudioChanged(ConnectionConfig target, boolean success) {

    }

    @Override
    public void onPlayFrame(long handle, int channel, int mode, int dataType, int subType, int streamType, int frameNo, int subIndex, int frameIndex, int width, int height, boolean isKeyFrame) {

    }

    @Override
    public void onAbcUpdated(ConnectionConfig target) {

    }

    @Override
    public void onRecordChanged(ConnectionConfig target, boolean success) {

    }

    @Override
    public void onAlarmStatus(ConnectionConfig target) {

    }
}
