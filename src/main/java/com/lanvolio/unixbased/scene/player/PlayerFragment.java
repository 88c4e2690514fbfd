/*
 * Runs the viewer screen for the device that PlaylistStore marks as current, showing live video
 * while selectedDateTime is null and recorded playback for that date and time otherwise. initViews
 * binds the views, registers ConnectionListener with the shared DraConnectionManager and
 * PlayerStreamListener with Dra2JniLib, then posts MSG_START_LIVE so startStreams opens the needed
 * sessions. ConnectionListener.onConnected restores the stored layout and calls resumeStreams,
 * which hands off to startLive or startPlaybackStream, while the frame callbacks feed renderView
 * and the timeline. Control buttons carry integer tags that handleControlAction dispatches, and
 * rebuildControlButtons orders them from saved preferences for the current view mode. Capture and
 * record saving run on the worker handler and report back to onMainMessage under the same message
 * codes, which drive the progress layers and toasts.
 */
package com.lanvolio.unixbased.scene.player;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import activity.AudioRecorder;
import activity.BaseFragment;
import activity.OrderedItemList;
import activity.StorageHelper;
import androidx.fragment.app.FragmentActivity;
import app.connection.ConnectParams;
import app.connection.ConnectionConfig;
import app.connection.ConnectionInfo;
import app.connection.DayRecord;
import app.connection.PushMessage;
import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import app.listener.DeviceCallback;
import app.network.NetworkStateReceiver;
import app.render.SpriteState;
import app.render2.GridPanHandler;
import app.render2.HistoryRenderModule;
import app.render2.PtzController;
import app.render2.RenderModule;
import app.render2.ZoomPanHandler;
import app.settings.ControlOrderManager;
import app.ui.BitmapUtils;
import app.ui.DisplayGlobals;
import app.ui.DsConverter;
import app.ui.FileUtils;
import app.ui.LogConfig;
import app.ui.SwipeTouchListener;
import app.ui.UiCompat;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderListener;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerFragment extends BaseFragment
{
    private static final String TAG = "3R_Player";
    /**
     * Message codes for mainHandler and workerHandler. MSG_CAPTURE and MSG_RECORD are used on
     * both: onWorkerMessage does the saving work under these codes, and the same codes then carry
     * progress and final results back to onMainMessage.
     */
    private static final int MSG_TALK_ENABLE = 33024;
    private static final int MSG_AUDIO_CHANNEL_ENABLE = 34048;
    private static final int MSG_CAPTURE = 42816;
    private static final int MSG_RECORD = 42817;
    private static final int MSG_START_LIVE = 58368;
    private static final int MSG_AUTO_HIDE = 58369;
    private static final int MSG_FADE_BOTTOM = 58370;
    private static final int MSG_HIDE_TOAST = 58371;
    private static final int MSG_LOAD_SEARCH = 58372;
    private static final int MSG_INVALIDATE_TIMELINE = 58373;
    private static final int MSG_RECONNECT = 58374;
    private static final int MSG_RETRY_CONNECT = 58375;
    private static final int MSG_OPEN_CALENDAR = 58380;
    private static final int MSG_DISCONNECT_DEVICE = 58381;
    /**
     * Target size passed to BitmapUtils.scaleBitmap for the thumbnails that captureFrames and
     * saveRecordedThumbnails store through DeviceDatabase2.
     */
    private static final int THUMBNAIL_WIDTH = 480;
    private static final int THUMBNAIL_HEIGHT = 270;

    private Button captureButton;
    private Button recordButton;
    private Button talkButton;
    private Button abcButton;
    private Button speakerButton;
    private Button alarmButton;
    private Button iframeButton;
    private Button posButton;
    private Button osdButton;
    private Button stretchButton;
    private Button zoomButton;
    private Button focusButton;
    private Button irisButton;
    private Button ptzSpeedButton;
    private Button presetButton;
    private Button onePushButton;
    private Button ptzMenuButton;
    private Button ptzReturnButton;
    private ImageButton menuToggleButton;
    private CheckBox lockCheckBox;
    private View bottomMenuHandle;
    private View ptzControlLayer;
    private ViewGroup disconnectLayer;
    private ViewGroup connectionProgressLayer;
    private ViewGroup recordingProgressLayer;
    private ViewGroup captureProgressLayer;
    private TextView recordProgressText;
    private TextView captureProgressText;
    private OverlayButton overlayButton;
    private ImageButton moreButton;
    private ImageButton fastRewindButton;
    private ImageButton rewindButton;
    private ImageButton pauseButton;
    private ViewGroup upperControlLayer;
    private ImageButton playButton;
    private ViewGroup bottomControlLayer;
    private ImageButton fastForwardButton;
    private ViewGroup timelineControlLayer;
    private RenderView renderView;
    private TextView toastText;
    private TimelineView timelineView;
    private TextView controlText;
    private Button controlLiveButton;
    private Button liveButton;
    private SwipeTouchListener bottomMenuController;
    private Button calendarButton;
    private HorizontalScrollView divideScrollView;
    private ViewGroup divideButtonLayer;
    private ViewGroup ptzFunctionLayer;
    private View.OnClickListener divideChannelClickListener;
    private View.OnClickListener divideViewClickListener;
    private View.OnClickListener alarmOutputClickListener;
    private View.OnClickListener audioChannelClickListener;
    private ViewGroup functionLayer;
    private ViewGroup controlButtonLayer;
    private Button ptzButton;
    /**
     * Starts null and is only set in bindControlButtons, so setPanic, rebuildControlButtons and
     * updateButtonStates all tolerate a missing panic button.
     */
    private Button panicButton = null;
    /**
     * Non-null only while the list of record pages from showRecordList is open. onStreamStopped
     * skips resumeStreams while it is set, and both of its handlers dismiss it and set it back to
     * null.
     */
    private AlertDialog recordListDialog = null;
    /**
     * Holds the most recent alert or login dialog. Most places that show a new one dismiss the old
     * one first, and onPause dismisses it and clears the field.
     */
    private AlertDialog errorDialog = null;
    private final AudioRecorder audioRecorder = new AudioRecorder();
    /**
     * Created in initViews and passed to setCallback; onDestroyView removes it from the controller
     * again.
     */
    private ConnectionListener connectionListener = null;
    /**
     * Registered with Dra2JniLib in initViews and reset in onDestroyView, so native frame
     * callbacks reach PlayerStreamListener only while the view exists.
     */
    private PlayerStreamListener streamListener = null;
    private DraConnectionManager streamController = null;
    /**
     * Non-null while the calendar picker opened by startPlayback is on screen. startPlayback
     * returns early while it is set, so only one picker exists at a time, and the back path
     * (onRefresh, shouldInterceptBack) closes it first.
     */
    private CalendarPickerDialog playbackLoader = null;
    /**
     * Remaining automatic connection retries. onConnected sets it to 5, each MSG_RETRY_CONNECT
     * uses one, and user-triggered connects reset it to 0, so a first connection that fails is not
     * retried.
     */
    private int reconnectCount = 0;
    /**
     * Channel to show once streams resume, or -2 for none. initViews sets it from a push message;
     * resumeStreams applies it with showChannel when above -2, and arriving frames or a double tap
     * reset it to -2.
     */
    private int pendingChannel = -2;
    /**
     * 0 while showing live and 1 during playback, set through setViewMode by startLive and
     * startPlaybackStream. The -1 start value makes buildControlOptions return no options until a
     * stream starts.
     */
    private int viewMode = -1;
    /**
     * Tag code (13 to 17) of the PTZ function button whose sub-panel is open, or -1 when none is.
     * onPlusTouch and onMinusTouch turn it into a command through mapPtzCommand.
     */
    private int selectedPtzButton = -1;
    /**
     * PTZ speed, 1-based. Stored per channel in ptzSpeeds.
     */
    private int ptzSpeed = 1;
    /**
     * Null means live view. Otherwise six fields, indexed as year, month, day, hour, minute and
     * second, giving the playback day and position; several methods index [3] to [5] without a
     * null check, so they must only run in playback.
     */
    private int[] selectedDateTime = null;
    /**
     * Zero-based record page for the selected day, passed by onStreamStarted to loadSearchRecords.
     * A new date resets it to 0.
     */
    private int recordIndex = 0;
    /**
     * Time of the last talk toggle while the device's channel bit was set. updateButtonStates
     * keeps the talk button disabled until more than 2900 ms have passed.
     */
    private long lastTalkTime = 0L;
    /**
     * Time of the last ABC channel switch. onAudioClick ignores taps and setAlarmOutputs disables
     * its buttons until more than 900 ms have passed.
     */
    private long lastAudioSwitchTime = 0L;
    /**
     * Playback rate sent to setPlayRate: 0 is paused, 1 normal, -1 reverse, and powers of two from
     * 2 to 32 (either sign) for fast play. refreshSpeedSelection maps each of these values to one
     * button.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Whether the upper and bottom control layers are slid into view. setControlsOpen updates it
     * and persists it as playControlOpen.
     */
    private boolean controlsOpen = true;
    /**
     * Tells the permission and folder-picker results whether the user asked to record (true) or
     * capture (false); requestRecord and startCapture set it before asking.
     */
    private boolean recordPending = false;
    /**
     * What divideButtonLayer currently holds: alarm output buttons from setAlarmInputs when this
     * is true, ABC channel buttons from setAlarmOutputs when alarmOutputMode is true, and
     * divide-layout buttons from resetDivideLayer when both are false.
     */
    private boolean alarmInputMode = false;
    private boolean alarmOutputMode = false;
    /**
     * Set by switchToMultiView and cleared by switchToSingleView. showChannel(-1, ...) reads it to
     * decide which of the two grid layouts to go back to.
     */
    private boolean multiViewMode = true;
    /**
     * True while audioRecorder streams microphone audio to the device. canTalk refuses to enable
     * the ABC button while it is set.
     */
    private boolean talking = false;
    /**
     * Set once startLive or startPlaybackStream has run. Cancelling the calendar picker before any
     * stream started leaves the screen instead of resuming.
     */
    private boolean liveStarted = false;
    /**
     * Becomes true after the first MSG_START_LIVE. Until then onEvent ignores network events and
     * onResume does not reconnect.
     */
    private boolean waitingForReconnect = false;
    private boolean relayWarningPending = false;
    /**
     * Set when leaving the screen has to wait for a recording to be saved; handleRecordResult
     * calls goBack once the final record message arrives.
     */
    private boolean exitPending = false;
    /**
     * When true, onConnected opens the calendar picker instead of resuming streams. Used when a
     * playback session must connect before a date can be picked, and after a failed playback
     * connect.
     */
    private boolean resumeLiveOnConnect = false;
    /**
     * Temporary folder for the clip being recorded; non-null exactly while a recording is running
     * or being saved. handleRecordResult clears it after the final save message.
     */
    private String recordPath = null;

    /**
     * Pressing the plus button sends the command for the selected zoom, focus or iris function at
     * ptzSpeed to the current channel, and every kind of release sends code 100 with speed 0,
     * which this class sends whenever a PTZ move ends (as in onPtzStop). Without a live connection
     * it returns false and sends nothing.
     */
    private boolean onPlusTouch(View view, MotionEvent event) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.liveConnected) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_BUTTON_PRESS:
                // With zoom (13) selected, mapPtzCommand(13, 1) gives 4; with no function selected
                // it gives 100, so a press just sends the stop code.
                int plusCmd = mapPtzCommand(selectedPtzButton, 1);
                streamController.controlPtz(device, renderView.getCurrentChannel(), plusCmd, ptzSpeed);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                streamController.controlPtz(device, renderView.getCurrentChannel(), 100, 0);
                break;
            default:
                break;
        }
        // Returning true consumes the gesture, so the button also receives the release events that
        // end the movement.
        return true;
    }

    /**
     * Shows the year on one line and month-day below it on the calendar button, using today's date
     * in live view and the selected playback day otherwise.
     */
    private void updateDateLabel() {
        String label;
        if (selectedDateTime == null) {
            int[] today = DsConverter.toDateFields(false, System.currentTimeMillis());
            label = String.format(Locale.getDefault(), "%04d\n%02d-%02d", today[0], today[1], today[2]);
        } else {
            label = String.format(Locale.getDefault(), "%04d\n%02d-%02d", selectedDateTime[0], selectedDateTime[1], selectedDateTime[2]);
        }
        calendarButton.setText(label);
    }

    /**
     * Mirror of onPlusTouch with direction -1: with zoom selected the press sends 5, focus 7 and
     * iris 9, and any release sends the stop code 100.
     */
    private boolean onMinusTouch(View view, MotionEvent event) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.liveConnected) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_BUTTON_PRESS:
                int minusCmd = mapPtzCommand(selectedPtzButton, -1);
                streamController.controlPtz(device, renderView.getCurrentChannel(), minusCmd, ptzSpeed);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                streamController.controlPtz(device, renderView.getCurrentChannel(), 100, 0);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Refills controlButtonLayer for the current viewMode. Live (0) reads the saved live order and
     * count, every other mode the playback ones; OrderedItemList combines those with
     * buildControlOptions and enabledIds gives the ids to show, each of which is then turned back
     * into one of the prebuilt buttons.
     */
    private void rebuildControlButtons() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        SharedPreferences prefs = SettingsPrefs.getSettings(ctx);
        List<Integer> items;
        int visibleCount;
        String keyPrefix;
        if (viewMode == 0) {
            items = ControlOrderManager.getLiveOrder(prefs);
            visibleCount = ControlOrderManager.getLiveHideCount(prefs);
            keyPrefix = "liveOption";
        } else {
            items = ControlOrderManager.getPlayOrder(prefs);
            visibleCount = ControlOrderManager.getPlayHideCount(prefs);
            keyPrefix = "playOption";
        }
        OrderedItemList order = new OrderedItemList(keyPrefix);
        order.setSourceList(buildControlOptions());
        order.arrange(items, visibleCount);
        items = order.enabledIds();
        // Both sides wrap their content, so the buttons keep their natural size inside the
        // scrolling bar.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same Button objects are added again on every rebuild; Android refuses to add a view
        // that still has a parent, so the layer must be emptied first.
        controlButtonLayer.removeAllViews();
        for (Integer code : items) {
            Button btn = null;
            // The codes match the tags set in bindControlButtons. Ids without a case here, such as
            // 1 (calendar) or 12 (reset order), add no button.
            switch (code) {
                case 2:
                    btn = ptzButton;
                    break;
                case 3:
                    btn = speakerButton;
                    break;
                case 4:
                    btn = talkButton;
                    break;
                case 5:
                    btn = osdButton;
                    break;
                case 6:
                    btn = captureButton;
                    break;
                case 7:
                    btn = recordButton;
                    break;
                case 8:
                    btn = iframeButton;
                    break;
                case 9:
                    btn = alarmButton;
                    break;
                case 10:
                    btn = panicButton;
                    break;
                case 11:
                    btn = posButton;
                    break;
                case 13:
                    btn = zoomButton;
                    break;
                case 14:
                    btn = focusButton;
                    break;
                case 15:
                    btn = irisButton;
                    break;
                case 16:
                    btn = ptzSpeedButton;
                    break;
                case 17:
                    btn = presetButton;
                    break;
                case 18:
                    btn = onePushButton;
                    break;
                case 19:
                    btn = ptzMenuButton;
                    break;
                case 20:
                    btn = ptzReturnButton;
                    break;
                case 22:
                    btn = stretchButton;
                    break;
                case 23:
                    btn = abcButton;
                    break;
                default:
                    break;
            }
            // panicButton may still be null, and unknown codes leave btn null; both are skipped.
            if (btn != null) {
                controlButtonLayer.addView(btn, params);
            }
        }
    }

    /**
     * Applies the credentials typed into the login dialog and reconnects: playback when a date is
     * selected, otherwise live. Resetting reconnectCount means a failure here is reported rather
     * than retried.
     */
    private void onLoginConfirmed(ConnectionConfig device, EditText idField, EditText pwField, DialogInterface dialog, int which) {
        device.loginUser = idField.getText().toString();
        device.loginPassword = pwField.getText().toString();
        // Key encryption runs only for devices flagged with encryptedCredentials; otherwise the
        // plain values stay in loginUser and loginPassword.
        if (device.encryptedCredentials) {
            device.encryptKeys();
        }
        reconnectCount = 0;
        boolean forPlayback = selectedDateTime != null;
        startStreams(device, !forPlayback, forPlayback);
        dialog.dismiss();
    }

    /**
     * Returns the strip above the controls to divide-layout buttons. It clears the alarm and ABC
     * flags and the PTZ function choice, empties both strip layers, and rebuilds divide buttons
     * only while the device has a live or playback session; with no render module it changes
     * nothing at all.
     */
    private void resetDivideLayer() {
        RenderModule renderModule = renderView.getRenderModule();
        if (renderModule == null) {
            return;
        }
        alarmInputMode = false;
        alarmOutputMode = false;
        selectedPtzButton = -1;
        divideButtonLayer.removeAllViews();
        ptzFunctionLayer.removeAllViews();
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || (!device.liveConnected && !device.playConnected)) {
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        buildDivideButtons(renderModule, device);
    }

    /**
     * Cancelling the login dialog leaves the device unconnected and shows the disconnect layer
     * through clearChannels, so the user can retry with the reconnect button.
     */
    private void onLoginCancelled(DialogInterface dialog, int which) {
        clearChannels();
        dialog.dismiss();
    }

    /**
     * Adds one button per layout the channel count allows, 2 to 6, or none for zero channels. For
     * example 8 channels pass the "> 4" test and get 3 buttons, 16 channels get 4, and 32 channels
     * get all 6.
     */
    private void buildDivideButtons(RenderModule renderModule, ConnectionConfig device) {
        boolean isDivided = renderModule instanceof HistoryRenderModule;
        // getDivideMode is 1-based while the loop index is 0-based; subtracting one lets the index
        // be compared directly.
        int activePreset = renderModule.getDivideMode() - 1;
        int maxDivides = device.getChannelCount() > 25 ? 6
                : device.getChannelCount() > 16 ? 5
                : device.getChannelCount() > 9 ? 4
                : device.getChannelCount() > 4 ? 3
                : device.getChannelCount() > 0 ? 2 : 0;
        // Six icons, matching the largest maxDivides value.
        int[] icons = {
                R.drawable.play_control_div_1, R.drawable.play_control_div_2, R.drawable.play_control_div_3,
                R.drawable.play_control_div_4, R.drawable.play_control_div_5, R.drawable.play_control_div_6
        };
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        // Button i is tagged i + 1, the divide mode onDivideButtonClick compares with. The first
        // button stands for zooming one channel and is selected while ZoomPanHandler renders; the
        // others are selected when their mode is the active HistoryRenderModule mode, so mode 3
        // selects the button tagged 3.
        for (int i = 0; i < maxDivides; i++) {
            ImageButton btn = (ImageButton) View.inflate(ctx, R.layout.item_control_imagebutton, null);
            btn.setImageResource(icons[i]);
            btn.setOnClickListener(divideChannelClickListener);
            btn.setTag(i + 1);
            if (i == 0) {
                btn.setSelected(renderModule instanceof ZoomPanHandler);
            } else {
                btn.setSelected(i == activePreset && isDivided);
            }
            divideButtonLayer.addView(btn);
        }
    }

    /**
     * The chosen page becomes recordIndex, which onStreamStarted passes to loadSearchRecords once
     * toggleLivePlayback reloads the search data.
     */
    private void onRecordIndexSelected(AdapterView<?> parent, View view, int position, long id) {
        // Dismissing and clearing recordListDialog after the switch lets onStreamStopped call
        // resumeStreams again, which it skips while the dialog reference is set.
        recordIndex = position;
        toggleLivePlayback();
        recordListDialog.dismiss();
        recordListDialog = null;
    }

    /**
     * Copies each bar button's selected state to the overlay menu button with the same tag, so
     * both menus agree after any change.
     */
    private void refreshControlSelection() {
        overlayButton.setButtonSelected(3, speakerButton.isSelected());
        overlayButton.setButtonSelected(5, osdButton.isSelected());
        overlayButton.setButtonSelected(6, captureButton.isSelected());
        overlayButton.setButtonSelected(8, iframeButton.isSelected());
        overlayButton.setButtonSelected(22, stretchButton.isSelected());
        overlayButton.setButtonSelected(11, posButton.isSelected());
    }

    /**
     * Backing out of the record list still enters playback for the chosen day, starting from the
     * first page.
     */
    private void onRecordListCancelled(DialogInterface dialog) {
        recordIndex = 0;
        toggleLivePlayback();
        recordListDialog.dismiss();
        recordListDialog = null;
    }

    /**
     * Each speed this class sets selects one button: -2 to -32 fast rewind, -1 rewind, 0 pause, 1
     * play, and 2 to 32 fast forward.
     */
    private void refreshSpeedSelection() {
        fastRewindButton.setSelected(playbackSpeed < -1.0f);
        rewindButton.setSelected(playbackSpeed == -1.0f);
        pauseButton.setSelected(playbackSpeed == 0.0f);
        playButton.setSelected(playbackSpeed == 1.0f);
        fastForwardButton.setSelected(playbackSpeed > 1.0f);
    }

    /**
     * Starts the storage folder request; the answer comes back through onActivityResult, which
     * then continues with the pending record or capture.
     */
    private void onPermissionConfirmed(DialogInterface dialog, int which) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        PlaylistStore.getThumbnailCache(ctx).requestFolderAccessFrom(this);
        dialog.dismiss();
    }

    /**
     * Toggles a PTZ function (13 zoom, 14 focus, 15 iris, 16 speed, 17 preset). Tapping the active
     * one again clears it, which restores the divide buttons. Otherwise, with a live connection,
     * the strip is replaced by the preset pickers, the speed slider or the plus/minus pair.
     */
    private void selectPtzMode(int mode) {
        if (mode == selectedPtzButton) {
            // With zoom active (13), tapping zoom again turns mode into -1, deselecting every PTZ
            // button below.
            mode = -1;
        }
        zoomButton.setSelected(mode == 13);
        focusButton.setSelected(mode == 14);
        irisButton.setSelected(mode == 15);
        ptzSpeedButton.setSelected(mode == 16);
        presetButton.setSelected(mode == 17);
        if (mode < 0) {
            resetDivideLayer();
            return;
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.liveConnected) {
            return;
        }
        // The strip no longer shows alarm buttons, so their mode flag is cleared before the new
        // panel is added.
        alarmInputMode = false;
        selectedPtzButton = mode;
        divideButtonLayer.removeAllViews();
        ptzFunctionLayer.removeAllViews();
        if (mode == 17) {
            showPresetLayer();
        } else if (mode == 16) {
            showPtzSpeedLayer();
        } else {
            showPtzPlusMinus();
        }
    }

    /**
     * Loads the stored speed for a channel into ptzSpeed. Channels outside ptzSpeeds, including -1
     * for none, keep the current speed; an open speed panel is rebuilt so it shows the new value.
     */
    private void loadChannelPtzSpeed(int channel) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null) {
            return;
        }
        if (channel >= 0 && channel < device.ptzSpeeds.length) {
            ptzSpeed = device.ptzSpeeds[channel];
            if (selectedPtzButton == 16) {
                showPtzSpeedLayer();
            }
        }
    }

    /**
     * Re-requests streams for the channels renderView now flags as high and low resolution, in
     * live or playback depending on selectedDateTime. Every layout change calls this afterwards so
     * the device sends matching streams.
     */
    private void restartStreamView() {
        if (selectedDateTime == null) {
            startLive(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        } else {
            startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
    }

    private void applyLocalizedTexts(ViewGroup layer) {
        controlText.setText(Localizer.translate("l10n_contents_title_player"));
        titleText.setText(Localizer.translate("l10n_contents_title_player"));
        Button reconnectButton = layer.findViewById(R.id.reconnect_button);
        reconnectButton.setText(Localizer.translate("l10n_reconnect"));
    }

    /**
     * Runs on the main thread for each MSG_CAPTURE from captureFrames. A message with an object
     * array reports one saved file as [path, count suffix]; one without marks the end, and arg1
     * then holds the number of files saved.
     */
    private void handleCaptureResult(Message msg) {
        if (destroyed) {
            return;
        }
        Object[] result = null;
        try {
            // A failed cast is printed and treated like the final message, hiding the progress
            // layer.
            result = (Object[]) msg.obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            String savePath = (String) result[0];
            String message = Localizer.translate("l10n_save_capture_file") + result[1];
            openItem(savePath);
            captureProgressText.setText(message);
        } else {
            captureProgressLayer.setVisibility(View.GONE);
            // Any saved file counts as success; with 2 of 4 frames saved arg1 is 2 and the success
            // toast is shown.
            if (msg.arg1 > 0) {
                showToast(Localizer.translate("l10n_image_save_succeed"), Toast.LENGTH_SHORT);
            } else {
                showToast(Localizer.translate("l10n_image_save_failed"), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Seeks playback to a time of day given in seconds. In live view it first switches to playback
     * of today and starts a new stream; in playback it moves the running stream and the timeline.
     */
    private void seekTimeline(int seekSeconds) {
        boolean needsStartStream = false;
        if (selectedDateTime == null) {
            selectedDateTime = DsConverter.toDateFields(false, System.currentTimeMillis());
            needsStartStream = true;
        }
        // Splits the seconds into fields: 45296 gives 12 hours, 2096 left, then 34 minutes,
        // leaving 56 seconds, so the label reads 12:34:56.
        selectedDateTime[3] = seekSeconds / 3600;
        seekSeconds -= selectedDateTime[3] * 3600;
        selectedDateTime[4] = seekSeconds / 60;
        seekSeconds -= selectedDateTime[4] * 60;
        selectedDateTime[5] = seekSeconds;
        String label = String.format(Locale.getDefault(), "%02d:%02d:%02d", selectedDateTime[3], selectedDateTime[4], selectedDateTime[5]);
        showStatusText(label);
        renderView.clearPosMarkers();
        if (needsStartStream) {
            // A seek from pause resumes at 1x; the speed buttons are refreshed to match.
            if (playbackSpeed == 0.0f) {
                playbackSpeed = 1.0f;
                refreshSpeedSelection();
            }
            startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        } else {
            ConnectionConfig device = PlaylistStore.getCurrent();
            streamController.setPlayPosition(device, selectedDateTime);
            timelineView.setTime(selectedDateTime[3], selectedDateTime[4], selectedDateTime[5]);
            timelineView.invalidate();
            if (playbackSpeed == 0.0f) {
                playbackSpeed = 1.0f;
                streamController.setPlayRate(device, 1.0f);
                refreshSpeedSelection();
            }
        }
    }

    /**
     * Runs on the worker handler with the visible channels from startCapture. Each channel with a
     * usable size is copied into a new bitmap by the native library, saved under images/<date>/,
     * reported to the main thread and stored as a thumbnail; a final MSG_CAPTURE carries the saved
     * count in arg1.
     */
    private void captureFrames(Message msg) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null) {
            Log.w(TAG, "Failed to capture frame: no device");
            // Without a device or frame list the capture ends at once with a message that has no
            // result array, which hides the progress layer.
            sendMainMessage(MSG_CAPTURE);
            return;
        }
        SpriteState[] spriteStates = null;
        try {
            spriteStates = (SpriteState[]) msg.obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (spriteStates == null) {
            Log.w(TAG, "Failed to capture frame: no frame");
            sendMainMessage(MSG_CAPTURE);
            return;
        }
        StorageHelper storage = PlaylistStore.getThumbnailCache(ctx);
        int total = spriteStates.length;
        int saved = 0;
        for (SpriteState sprite : spriteStates) {
            // Channels without a decoded picture report zero columns or rows and are skipped; they
            // still count in total.
            if (sprite.columns < 1 || sprite.rows < 1) {
                continue;
            }
            Bitmap frame = Bitmap.createBitmap(sprite.columns, sprite.rows, Bitmap.Config.ARGB_8888);
            if (frame == null) {
                continue;
            }
            // Fills the bitmap with the current frame of the channel at sprite.index.
            Dra2JniLib.captureFrame(frame, sprite.index);

            int[] now = DsConverter.toDateFields(false, System.currentTimeMillis());
            // Channel tags are 1-based, so sprite index 0 is saved as ch1.
            String channelTag = "ch" + (sprite.index + 1);
            String dateTag = String.format(Locale.getDefault(), "%04d-%02d-%02d", now[0], now[1], now[2]);
            // Fourteen digits from year to second keep file names unique per second and sort by
            // time.
            String timeTag = String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d", now[0], now[1], now[2], now[3], now[4], now[5]);
            String filePath = "images/" + dateTag + File.separator +
                    FileUtils.sanitizeFileName("[" + device.name + "] " + channelTag + "_" + timeTag + ".jpg");
            if (storage.saveBitmap(ctx, frame, filePath)) {
                saved++;
                // With several channels the progress text counts saved files, so the second of
                // four reads " (2 / 4)"; a single capture gets no suffix.
                String countInfo = total < 2 ? "" : " (" + saved + " / " + total + ")";
                sendMainMessage(MSG_CAPTURE, filePath, countInfo);
                Bitmap thumb = BitmapUtils.scaleBitmap(frame, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, 17923);
                if (thumb != null) {
                    DeviceDatabase2.saveThumbnail(filePath, thumb);
                    thumb.recycle();
                }
                frame.recycle();
            }
        }
        // arg1 carries the saved count and obj is null, which handleCaptureResult takes as the end
        // of the capture.
        sendMainMessageArgs(MSG_CAPTURE, saved, 0, null);
    }

    /**
     * Resets the timeline to the current mode, sets 24:00:00 in live view or the selected time in
     * playback, relabels the live buttons with the mode they switch to, then stops the current
     * show and reloads the search data. The streams restart later: onStreamStarted loads the
     * records for recordIndex and onStreamStopped calls resumeStreams.
     */
    private void toggleLivePlayback() {
        boolean liveMode = selectedDateTime == null;
        timelineView.reset();
        if (liveMode) {
            timelineView.setTime(24, 0, 0);
            timelineView.invalidate();
            if (LogConfig.verbose) {
                Log.v(TAG, "Change playback date, live");
                Log.i(TAG, "timeline set to 24h");
            }
        } else {
            timelineView.setTime(selectedDateTime[3], selectedDateTime[4], selectedDateTime[5]);
            timelineView.invalidate();
            if (LogConfig.verbose) {
                Log.v(TAG, "Change playback date: " + selectedDateTime[0] + "-" + selectedDateTime[1] + "-" + selectedDateTime[2]);
                Log.i(TAG, "timeline set to " + selectedDateTime[3] + ":" + selectedDateTime[4] + ":" + selectedDateTime[5]);
            }
        }
        updateButtonStates(true);
        if (liveMode) {
            // The button names the other mode, so in live view it offers playback.
            controlLiveButton.setText(Localizer.translate("l10n_playback"));
            liveButton.setText(Localizer.translate("l10n_playback"));
        } else {
            controlLiveButton.setText(Localizer.translate("l10n_live"));
            liveButton.setText(Localizer.translate("l10n_live"));
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        // Dropping a queued MSG_LOAD_SEARCH keeps a delayed reload from repeating the load that
        // follows.
        mainHandler.removeMessages(MSG_LOAD_SEARCH);
        streamController.stopShow(device);
        streamController.loadSearchDataInfo(device);
        if (!liveMode) {
            streamController.setPlayPosition(device, selectedDateTime);
        }
        updateDateLabel();
    }

    /**
     * Main-thread side of record saving. A message with an object array reports one copied file;
     * one without ends the save, resets the record buttons, unlocks the timeline, clears
     * recordPath and finishes any navigation deferred by detachChild (owner) or onRefresh
     * (exitPending).
     */
    private void handleRecordResult(Message msg) {
        if (destroyed) {
            return;
        }
        Object[] result = null;
        try {
            result = (Object[]) msg.obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            String savedPath = (String) result[0];
            String message = Localizer.translate("l10n_save_record_file") + result[1];
            openItem(savedPath);
            recordProgressText.setText(message);
        } else {
            recordingProgressLayer.setVisibility(View.GONE);
            recordButton.setSelected(false);
            overlayButton.setButtonSelected(7, false);
            // The timeline was made non-interactive by startRecording and accepts seeks again once
            // the recording is saved.
            timelineView.interactive = true;
            if (msg.arg1 > 0) {
                showToast(Localizer.translate("l10n_succeed_to_record"), Toast.LENGTH_SHORT);
            } else {
                showToast(Localizer.translate("l10n_failed_to_record"), Toast.LENGTH_SHORT);
            }
            recordPath = null;
            // detachChild stores the target fragment in owner while a recording is being saved;
            // opening it now completes the deferred navigation.
            if (owner != null) {
                pushFragment(owner.getClass());
            } else if (exitPending) {
                goBack();
            }
        }
    }

    /**
     * Opens only the missing session types: live needs liveConnected, playback needs
     * playConnected. Selecting a different device first disconnects the previous current one. When
     * offline, checkNetwork shows the disconnect layer instead.
     */
    private void startStreams(ConnectionConfig selectedDevice, boolean isLive, boolean isPlay) {
        if (!checkNetwork()) {
            return;
        }
        // A fresh connect attempt hides any disconnect message left from an earlier failure.
        hideDisconnectLayer();
        ConnectionConfig currentDevice = PlaylistStore.getCurrent();
        // Switching to a different device disconnects the previous current one and resets the
        // retry budget for the new one.
        if (currentDevice != null && currentDevice.deviceUuid != null && selectedDevice != null && !currentDevice.deviceUuid.equals(selectedDevice.deviceUuid)) {
            reconnectCount = 0;
            streamController.disconnectDevice(currentDevice);
        }
        if (selectedDevice == null) {
            return;
        }
        if ((isLive && !selectedDevice.liveConnected) || (isPlay && !selectedDevice.playConnected)) {
            // Stored details are loaded lazily, only for a device about to connect that has not
            // loaded them yet.
            if (!selectedDevice.detailsLoaded) {
                DeviceDatabase2.fillDeviceDetails(selectedDevice);
            }
            streamController.connectDevice(selectedDevice, isLive, isPlay);
        }
    }

    /**
     * Runs on the worker handler once recording has stopped. Each non-empty file in the recordPath
     * folder is copied to images/<date>/ with the device name prefixed, reported as progress, and
     * given a thumbnail from a video frame; then the temporary folder is deleted and the final
     * count is sent.
     */
    private void saveRecordedThumbnails(Message msg) {
        Context ctx = getContext();
        if (ctx == null || recordPath == null) {
            return;
        }
        // msg.obj is the device from onAudioChanged; without one the file names get no device
        // prefix.
        ConnectionConfig device = (ConnectionConfig) msg.obj;
        String deviceNote = device != null ? "[" + device.name + "] " : "";
        int[] nowTime = DsConverter.toDateFields(false, System.currentTimeMillis());
        String dateDir = "images/" + String.format(Locale.getDefault(), "%04d-%02d-%02d",
                nowTime[0], nowTime[1], nowTime[2]);
        int savedCount = 0;
        StorageHelper storage = PlaylistStore.getThumbnailCache(ctx);
        File[] files = new File(recordPath).listFiles();

        if (files != null) {
            int total = files.length;
            for (File file : files) {
                // Missing or empty files are skipped but still count in total for the progress
                // suffix.
                if (!file.exists() || file.length() <= 0L) {
                    continue;
                }
                String fileName = FileUtils.sanitizeFileName(deviceNote + BitmapUtils.getFileName(file.getAbsolutePath()));
                String filePath = dateDir + File.separator + fileName;
                if (storage.copyFileToStorage(ctx, file, filePath)) {
                    savedCount++;
                    // With three files, the first copied reads " (1 / 3)"; a single file gets no
                    // suffix.
                    String suffix = total < 2 ? "" : (" (" + savedCount + " / " + total + ")");
                    sendMainMessage(MSG_RECORD, filePath, suffix);
                    Bitmap frame = BitmapUtils.getVideoFrame(file);
                    if (frame == null) {
                        Log.w(TAG, "Failed to load thumbnail from file: " + dateDir);
                    } else {
                        Bitmap thumb = BitmapUtils.scaleBitmap(frame, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, 17923);
                        if (thumb == null) {
                            Log.w(TAG, "Failed to scale thumbnail");
                        } else {
                            DeviceDatabase2.saveThumbnail(filePath, thumb);
                        }
                    }
                }
            }
        }
        // The temporary folder is removed whether or not every copy succeeded, so files that
        // failed to copy are not kept.
        FileUtils.deletePath(recordPath);
        // obj null marks the final message; arg1 carries how many files were copied.
        sendMainMessageArgs(MSG_RECORD, savedCount, 0, null);
    }

    /**
     * When offline this shows a toast and the disconnect layer and returns false, so callers stop
     * before trying to connect.
     */
    private boolean checkNetwork() {
        if (NetworkStateReceiver.isOffline()) {
            showToast(Localizer.translate("l10n_network_disconnected"), Toast.LENGTH_SHORT);
            clearChannels();
            return false;
        }
        return true;
    }

    /**
     * Places both control layers at their end positions without animation, after cancelling
     * running animations that would otherwise overwrite the values. When open in live view the
     * bottom layer sits one timeline height lower, pushing the timeline off screen; when closed
     * only the handle shows, so a 300 px layer with a 40 px handle moves down 260 px.
     */
    private void updateControlLayerPositions() {
        upperControlLayer.animate().cancel();
        bottomControlLayer.animate().cancel();
        if (controlsOpen) {
            float timelineOffset = selectedDateTime == null ? timelineControlLayer.getHeight() : 0.0f;
            upperControlLayer.setTranslationY(0.0f);
            bottomControlLayer.setTranslationY(timelineOffset);
        } else {
            upperControlLayer.setTranslationY(-upperControlLayer.getHeight());
            bottomControlLayer.setTranslationY(bottomControlLayer.getHeight() - bottomMenuHandle.getHeight());
        }
    }

    /**
     * Lists the control options for the current state, with the third argument marking an option
     * as currently on. PTZ mode offers the PTZ set, live view the full set and playback a smaller
     * set; with viewMode still -1 and PTZ off the list is empty.
     */
    private List<ConnectParams> buildControlOptions() {
        List<ConnectParams> result = new ArrayList<>();
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null) {
            Log.v(TAG, "No device info");
            return result;
        }
        if (renderView.isPtzMode()) {
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_control"), 2, renderView.isPtzMode()));
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_zoom"), 13));
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_focus"), 14));
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_iris"), 15));
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_speed"), 16));
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_preset"), 17));
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_one_push"), 18));
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_menu"), 19));
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_return"), 20));
        } else if (viewMode == 0) {
            result.add(new ConnectParams(Localizer.translate("l10n_ptz_control"), 2, renderView.isPtzMode()));
            result.add(new ConnectParams(Localizer.translate("l10n_speaker"), 3));
            result.add(new ConnectParams(Localizer.translate("l10n_talk"), 4));
            result.add(new ConnectParams(Localizer.translate("l10n_abc"), 23));
            result.add(new ConnectParams(Localizer.translate("l10n_osd"), 5));
            result.add(new ConnectParams(Localizer.translate("l10n_capture"), 6));
            result.add(new ConnectParams(Localizer.translate("l10n_record"), 7, recordPath != null));
            result.add(new ConnectParams(Localizer.translate("l10n_iframe"), 8, device.iframeOnly));
            result.add(new ConnectParams(Localizer.translate("l10n_alarm"), 9, device.alarmOutputMask != 0));
            result.add(new ConnectParams(Localizer.translate("l10n_stretch"), 22, renderView.getScaleType() == 3));
            result.add(new ConnectParams(Localizer.translate("l10n_panic"), 10, device.panicRecording));
            result.add(new ConnectParams(Localizer.translate("l10n_pos"), 11, renderView.markersEnabled));
        } else if (viewMode == 1) {
            result.add(new ConnectParams(Localizer.translate("l10n_speaker"), 3));
            result.add(new ConnectParams(Localizer.translate("l10n_osd"), 5));
            result.add(new ConnectParams(Localizer.translate("l10n_capture"), 6));
            result.add(new ConnectParams(Localizer.translate("l10n_stretch"), 22, renderView.getScaleType() == 3));
            result.add(new ConnectParams(Localizer.translate("l10n_iframe"), 8, device.iframeOnly));
            result.add(new ConnectParams(Localizer.translate("l10n_pos"), 11, renderView.markersEnabled));
        }
        return result;
    }

    /**
     * Restarts the hide timers after user activity. Unlocked controls close after 2 s; locked
     * controls that are closed fade the bottom layer after 3 s; locked and open controls stay as
     * they are.
     */
    private void scheduleAutoHide() {
        mainHandler.removeMessages(MSG_AUTO_HIDE);
        mainHandler.removeMessages(MSG_FADE_BOTTOM);
        if (!lockCheckBox.isChecked()) {
            mainHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDE, 2000L);
        } else if (!controlsOpen) {
            mainHandler.sendEmptyMessageDelayed(MSG_FADE_BOTTOM, 3000L);
        }
    }

    /**
     * Runs the action for a button tag from the bar or the overlay menu. Nothing happens unless
     * the device has a live or playback session, and every handled action restarts the auto-hide
     * timer.
     */
    private void handleControlAction(int code) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || (!device.liveConnected && !device.playConnected)) {
            Log.v(TAG, "Device not connected");
            return;
        }
        switch (code) {
            case 1:
                startPlayback();
                break;
            case 2:
                setPtzMode(!renderView.isPtzMode());
                break;
            case 3:
                setDivideChannel(renderView.getCurrentChannel());
                break;
            case 4:
                if (talking) {
                    setTalking(false);
                } else {
                    // Talking needs the microphone permission first; onResult calls
                    // setTalking(true) when it is granted.
                    requestAudioPermission();
                }
                break;
            case 5:
                osdButton.performClick();
                break;
            case 6:
                startCapture();
                break;
            case 7:
                // recordPath doubles as the recording flag, so the same button starts and stops
                // recording.
                if (recordPath != null) {
                    stopRecording();
                } else {
                    requestRecord();
                }
                break;
            case 8:
                setIframeOnly(!device.iframeOnly);
                break;
            case 9:
                // Devices with several alarm outputs get one button per output in the strip; a
                // single output is switched directly, turning output bit 1 on when no output is
                // active and off otherwise.
                if (device.alarmOutputCount > 1) {
                    if (alarmInputMode) {
                        resetDivideLayer();
                    } else {
                        setAlarmInputs(true);
                    }
                } else {
                    streamController.setAlarm(device, 1, device.alarmOutputMask == 0);
                }
                break;
            case 10:
                setPanic(!device.panicRecording);
                break;
            case 11:
                setPosEnabled(!renderView.markersEnabled);
                break;
            // Restores the default channel order and stores it both on the device and in the
            // database.
            case 12:
                renderView.resetChannelOrder();
                renderView.saveSortOrder(device);
                DeviceDatabase2.saveChannelInfo(device);
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                selectPtzMode(code);
                break;
            // One-push, menu and return each send a single command for the current channel without
            // a stop afterwards.
            case 18:
                streamController.controlPtz(device, renderView.getCurrentChannel(), 33, 1);
                break;
            case 19:
                streamController.controlPtz(device, renderView.getCurrentChannel(), 29, 0);
                break;
            case 20:
                streamController.controlPtz(device, renderView.getCurrentChannel(), 31, 0);
                break;
            case 22:
                toggleStretch();
                break;
            case 23:
                // The ABC strip opens only when it is closed and the device has at least one ABC
                // channel; otherwise the divide buttons come back.
                setAlarmOutputs(!alarmOutputMode && device.abcChannelMask != 0);
                break;
            default:
                break;
        }
        scheduleAutoHide();
    }

    /**
     * Ends PTZ and talking and disables the buttons, used when a connection fails.
     */
    private void stopAllMedia() {
        setPtzMode(false);
        setTalking(false);
        updateButtonStates(false);
    }

    /**
     * Stores ptzSpeed for the current channel and saves the device, so loadChannelPtzSpeed
     * restores it when that channel is selected again. No channel (-1) or an index outside the
     * array stores nothing.
     */
    private void saveChannelPtzSpeed() {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null) {
            return;
        }
        int ch = renderView.getCurrentChannel();
        if (ch >= 0 && ch < device.ptzSpeeds.length) {
            // ptzSpeeds holds bytes, so the speed is narrowed to fit.
            device.ptzSpeeds[ch] = (byte) ptzSpeed;
            DeviceDatabase2.saveChannelInfo(device);
        }
    }

    private void hideDisconnectLayer() {
        disconnectLayer.setVisibility(View.GONE);
    }

    /**
     * Sets the overlay name for each channel from the device, falling back to a 1-based label, so
     * an unnamed channel at index 2 shows "CH 3".
     */
    private void loadChannelNames(int count) {
        ConnectionConfig dev = PlaylistStore.getCurrent();
        for (int i = 0; i < count; i++) {
            String name = streamController.getCameraName(dev, i);
            if (name == null || name.isEmpty()) {
                name = "CH " + (i + 1);
            }
            renderView.setOverlayText(i, name);
        }
    }

    private void bindControlButtons(ViewGroup layer) {
        HorizontalScrollView scrollView = layer.findViewById(R.id.scroll_view);
        // View.setOnScrollChangeListener exists from API 23, the first level above LOLLIPOP_MR1;
        // older devices just do not restart the timer while scrolling.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> onScrollChanged(v, x, y, oldX, oldY));
        }
        functionLayer = layer.findViewById(R.id.function_layer);
        controlButtonLayer = layer.findViewById(R.id.control_button_layer);
        // Touching the bar only restarts the auto-hide timer; returning false leaves the touch to
        // the buttons.
        controlButtonLayer.setOnTouchListener((v, e) -> onControlTouch(v, e));
        View.OnClickListener buttonClickListener = view -> onControlButtonClick(view);
        ImageButton backButton = layer.findViewById(R.id.control_left_btn);
        backButton.setOnClickListener(v -> onBackClick(v));
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        controlText = layer.findViewById(R.id.control_text);
        // The bar buttons are inflated without a parent and tagged with their action code;
        // rebuildControlButtons decides which of them to attach and in what order.
        ptzButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        ptzButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_ptz, 0, 0);
        ptzButton.setText(Localizer.translate("l10n_ptz_control"));
        ptzButton.setOnClickListener(buttonClickListener);
        ptzButton.setTag(2);
        captureButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        captureButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_capture, 0, 0);
        captureButton.setText(Localizer.translate("l10n_capture"));
        captureButton.setOnClickListener(buttonClickListener);
        captureButton.setTag(6);
        recordButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_record, 0, 0);
        recordButton.setText(Localizer.translate("l10n_record"));
        recordButton.setOnClickListener(buttonClickListener);
        recordButton.setTag(7);
        alarmButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_alert, 0, 0);
        alarmButton.setText(Localizer.translate("l10n_alarm"));
        alarmButton.setOnClickListener(buttonClickListener);
        alarmButton.setTag(9);
        talkButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        talkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_talk, 0, 0);
        talkButton.setText(Localizer.translate("l10n_talk"));
        talkButton.setOnClickListener(buttonClickListener);
        talkButton.setTag(4);
        abcButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        abcButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_abc, 0, 0);
        abcButton.setText(Localizer.translate("l10n_abc"));
        abcButton.setOnClickListener(buttonClickListener);
        abcButton.setTag(23);
        speakerButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_speaker, 0, 0);
        speakerButton.setText(Localizer.translate("l10n_speaker"));
        speakerButton.setOnClickListener(buttonClickListener);
        speakerButton.setTag(3);
        panicButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        panicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_panic, 0, 0);
        panicButton.setText(Localizer.translate("l10n_panic"));
        panicButton.setOnClickListener(buttonClickListener);
        panicButton.setTag(10);
        iframeButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        iframeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_iframe, 0, 0);
        iframeButton.setText(Localizer.translate("l10n_iframe"));
        iframeButton.setOnClickListener(buttonClickListener);
        iframeButton.setTag(8);
        stretchButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        stretchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_scale, 0, 0);
        stretchButton.setText(Localizer.translate("l10n_stretch"));
        stretchButton.setOnClickListener(buttonClickListener);
        stretchButton.setTag(22);
        posButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        posButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_pos, 0, 0);
        posButton.setText(Localizer.translate("l10n_pos"));
        posButton.setOnClickListener(buttonClickListener);
        posButton.setTag(11);
        osdButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        osdButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_osd, 0, 0);
        osdButton.setText(Localizer.translate("l10n_osd"));
        // The OSD button has its own listener and no tag; handleControlAction reaches it for code
        // 5 through performClick.
        osdButton.setOnClickListener(view -> onOsdClick(ctx, view));
        calendarButton = layer.findViewById(R.id.calendar_btn);
        calendarButton.setOnClickListener(buttonClickListener);
        // Tag 1 makes handleControlAction open the calendar picker through startPlayback.
        calendarButton.setTag(1);
        // Both live buttons share one listener, since each switches between live and playback.
        View.OnClickListener liveListener = view -> onLiveClick(view);
        controlLiveButton = layer.findViewById(R.id.control_live_btn);
        controlLiveButton.setOnClickListener(liveListener);
        liveButton = layer.findViewById(R.id.live_btn);
        liveButton.setOnClickListener(liveListener);
        zoomButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        zoomButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_zoom, 0, 0);
        zoomButton.setText(Localizer.translate("l10n_ptz_zoom"));
        zoomButton.setOnClickListener(buttonClickListener);
        zoomButton.setTag(13);
        focusButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        focusButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_focus, 0, 0);
        focusButton.setText(Localizer.translate("l10n_ptz_focus"));
        focusButton.setOnClickListener(buttonClickListener);
        focusButton.setTag(14);
        irisButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        irisButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_iris, 0, 0);
        irisButton.setText(Localizer.translate("l10n_ptz_iris"));
        irisButton.setOnClickListener(buttonClickListener);
        irisButton.setTag(15);
        ptzSpeedButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        ptzSpeedButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_speed, 0, 0);
        ptzSpeedButton.setText(Localizer.translate("l10n_ptz_speed"));
        ptzSpeedButton.setOnClickListener(buttonClickListener);
        ptzSpeedButton.setTag(16);
        presetButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        presetButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_preset, 0, 0);
        presetButton.setText(Localizer.translate("l10n_ptz_preset"));
        presetButton.setOnClickListener(buttonClickListener);
        presetButton.setTag(17);
        onePushButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        onePushButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_onepush, 0, 0);
        onePushButton.setText(Localizer.translate("l10n_ptz_one_push"));
        onePushButton.setOnClickListener(buttonClickListener);
        onePushButton.setTag(18);
        ptzMenuButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        ptzMenuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_menu, 0, 0);
        ptzMenuButton.setText(Localizer.translate("l10n_ptz_menu"));
        ptzMenuButton.setOnClickListener(buttonClickListener);
        ptzMenuButton.setTag(19);
        ptzReturnButton = (Button) View.inflate(ctx, R.layout.item_control_button, null);
        ptzReturnButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_return, 0, 0);
        ptzReturnButton.setText(Localizer.translate("l10n_ptz_return"));
        ptzReturnButton.setOnClickListener(buttonClickListener);
        ptzReturnButton.setTag(20);
    }

    /**
     * Shows several channels in a HistoryRenderModule layout. A mode below 2 zooms the current
     * channel instead; otherwise the module is reused or replaced, copying the previous module's
     * state, and no channel keeps the high-resolution stream.
     */
    private void switchToMultiView(int divideMode) {
        RenderModule render = renderView.getRenderModule();
        multiViewMode = true;
        // Mode 1 is the single-channel zoom, which belongs to showChannel rather than a grid.
        if (divideMode < 2) {
            showChannel(renderView.getCurrentChannel(), true);
            return;
        }
        if (render instanceof HistoryRenderModule) {
            render.setDivideMode(divideMode);
            render.applyLayout(true, false);
        } else {
            RenderModule historyRender = new HistoryRenderModule();
            if (render != null) {
                historyRender.copyStateFrom(render);
            }
            historyRender.setDivideMode(divideMode);
            renderView.setRenderModule(historyRender);
        }
        renderView.setHighResChannel(-1);
        renderView.requestRender();
    }

    /**
     * Creates the four strip click listeners and fills the strip through resetDivideLayer, which
     * reads renderView, so initViews must call bindRenderView before this.
     */
    private void bindDivideLayer(ViewGroup layer) {
        divideScrollView = layer.findViewById(R.id.divide_scroll_view);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            divideScrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> onDivideScrollChanged(v, x, y, oldX, oldY));
        }
        divideButtonLayer = layer.findViewById(R.id.divide_button_layer);
        ptzFunctionLayer = layer.findViewById(R.id.ptz_function_layer);
        divideChannelClickListener = view -> onDivideButtonClick(view);
        divideViewClickListener = view -> onGridDivideClick(view);
        alarmOutputClickListener = view -> onAlarmOutputClick(view);
        audioChannelClickListener = view -> onAudioClick(view);
        resetDivideLayer();
    }

    /**
     * Switches the display to one channel or back to a grid. Recording stops first, and the
     * timeline position is copied into selectedDateTime so a restarted playback stream resumes
     * there. A negative channel returns to the grid kind given by multiViewMode; any other channel
     * is zoomed with ZoomPanHandler and, if audio is on for another channel, audio moves to it.
     */
    private void showChannel(int channel, boolean useCurrentLayout) {
        if (recordPath != null) {
            stopRecording();
        }
        if (selectedDateTime != null) {
            timelineView.getTimeFields(selectedDateTime);
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null) {
            return;
        }
        RenderModule render = renderView.getRenderModule();
        if (channel < 0) {
            int divideMode;
            // useCurrentLayout keeps the mode already on screen; otherwise the default for the
            // device's channel count is used.
            if (useCurrentLayout && render != null) {
                divideMode = render.getDivideMode();
            } else {
                divideMode = RenderModule.modeForChannelCount(device.getChannelCount());
            }
            if (multiViewMode) {
                switchToMultiView(divideMode);
            } else {
                switchToSingleView(divideMode);
            }
            return;
        }
        // The zoom module is created only when another module is showing, copying its state so
        // channel data carries over.
        if (!(render instanceof ZoomPanHandler)) {
            RenderModule zoomRender = new ZoomPanHandler();
            if (render != null) {
                zoomRender.copyStateFrom(render);
            }
            renderView.setRenderModule(zoomRender);
            zoomRender.applyLayout(true, true);
        }
        renderView.setHighResChannel(channel);
        renderView.requestRender();
        int audioChannel = device.audioChannel;
        // audioChannel -1 means audio is off, and then the zoomed channel does not turn it on.
        if (audioChannel > -1 && audioChannel != channel) {
            setDivideChannel(channel);
        }
    }

    /**
     * Binds the disconnect, connecting, recording and capture overlays and sets their localized
     * texts; the reconnect button starts a fresh connect.
     */
    private void setChannelNamesLayer(ViewGroup layer) {
        disconnectLayer = layer.findViewById(R.id.disconnect_message_layer);
        TextView disconnectText = disconnectLayer.findViewById(R.id.disconnect_message_text);
        disconnectText.setText(Localizer.translate("l10n_device_disconnected"));
        Button reconnectButton = disconnectLayer.findViewById(R.id.reconnect_button);
        reconnectButton.setOnClickListener(view -> onReconnectClick(view));
        connectionProgressLayer = layer.findViewById(R.id.connection_progress_layer);
        TextView connectionMessage = connectionProgressLayer.findViewById(R.id.progress_message);
        connectionMessage.setText(Localizer.translate("l10n_connect_to_device"));
        recordingProgressLayer = layer.findViewById(R.id.recording_progress_layer);
        recordProgressText = recordingProgressLayer.findViewById(R.id.progress_rec_message);
        recordProgressText.setText(Localizer.translate("l10n_save_record_file"));
        captureProgressLayer = layer.findViewById(R.id.capture_progress_layer);
        captureProgressText = captureProgressLayer.findViewById(R.id.progress_capture_message);
        captureProgressText.setText(Localizer.translate("l10n_save_capture_file"));
    }

    /**
     * Asks the device for I-frame-only playback and mirrors the choice on the bar and overlay
     * buttons; device.iframeOnly is not changed here.
     */
    private void setIframeOnly(boolean enabled) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        streamController.setSkipMode(device, enabled);
        iframeButton.setSelected(enabled);
        overlayButton.setButtonSelected(8, enabled);
    }

    /**
     * Builds the overlay "more" menu used during playback. Options among the first visibleCount
     * ids of the saved play order are left out of it, and the remaining ones become its buttons;
     * if none remain the more button is hidden.
     */
    private void bindOverlayMenu(ViewGroup layer) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        SharedPreferences prefs = SettingsPrefs.getSettings(ctx);
        List<Integer> order = ControlOrderManager.getPlayOrder(prefs);
        int visibleCount = ControlOrderManager.getPlayHideCount(prefs);
        moreButton = layer.findViewById(R.id.more_btn);
        moreButton.setOnClickListener(view -> onMoreClick(view));
        OverlayMenuListener listener = new OverlayMenuListener();
        overlayButton = layer.findViewById(R.id.overlay_button);
        overlayButton.setAnchor(moreButton);
        overlayButton.setOnOverlayListener(listener);
        overlayButton.setIndentOffsetDp(-100);
        Button speakerBtn = (Button) View.inflate(ctx, R.layout.item_overlay_button, null);
        Button osdBtn = (Button) View.inflate(ctx, R.layout.item_overlay_button, null);
        Button captureBtn = (Button) View.inflate(ctx, R.layout.item_overlay_button, null);
        Button recordBtn = (Button) View.inflate(ctx, R.layout.item_overlay_button, null);
        Button iframeBtn = (Button) View.inflate(ctx, R.layout.item_overlay_button, null);
        Button stretchBtn = (Button) View.inflate(ctx, R.layout.item_overlay_button, null);
        Button posBtn = (Button) View.inflate(ctx, R.layout.item_overlay_button, null);
        speakerBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_speaker, 0);
        osdBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_osd, 0);
        captureBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_capture, 0);
        recordBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_record, 0);
        iframeBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_iframe, 0);
        stretchBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_scale, 0);
        posBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_pos, 0);
        speakerBtn.setText(Localizer.translate("l10n_speaker"));
        osdBtn.setText(Localizer.translate("l10n_osd"));
        captureBtn.setText(Localizer.translate("l10n_capture"));
        recordBtn.setText(Localizer.translate("l10n_record"));
        iframeBtn.setText(Localizer.translate("l10n_iframe"));
        stretchBtn.setText(Localizer.translate("l10n_stretch"));
        posBtn.setText(Localizer.translate("l10n_pos"));
        speakerBtn.setTag(3);
        osdBtn.setTag(5);
        captureBtn.setTag(6);
        recordBtn.setTag(7);
        iframeBtn.setTag(8);
        stretchBtn.setTag(22);
        posBtn.setTag(11);
        // The list order, from POS to speaker, is the order passed to setUpperButtons.
        List<Button> buttons = new ArrayList<>();
        buttons.add(posBtn);
        buttons.add(stretchBtn);
        buttons.add(iframeBtn);
        buttons.add(recordBtn);
        buttons.add(captureBtn);
        buttons.add(osdBtn);
        buttons.add(speakerBtn);
        // For example, if the first two ids in the saved order are 6 and 7, the capture and record
        // buttons are removed and five options stay in the overlay.
        for (int i = 0; i < visibleCount; i++) {
            int code = order.get(i);
            switch (code) {
                case 3:
                    buttons.remove(speakerBtn);
                    break;
                case 5:
                    buttons.remove(osdBtn);
                    break;
                case 6:
                    buttons.remove(captureBtn);
                    break;
                case 7:
                    buttons.remove(recordBtn);
                    break;
                case 8:
                    buttons.remove(iframeBtn);
                    break;
                case 22:
                    buttons.remove(stretchBtn);
                    break;
                case 11:
                    buttons.remove(posBtn);
                    break;
                default:
                    break;
            }
        }
        Button[] upperButtons = buttons.toArray(new Button[buttons.size()]);
        if (buttons.isEmpty()) {
            moreButton.setVisibility(View.GONE);
        } else {
            overlayButton.setUpperButtons(upperButtons);
        }
    }

    /**
     * Stores the view mode and rebuilds the bar for it; the overlay menu is collapsed so it does
     * not stay open across a mode change.
     */
    private void setViewMode(int mode) {
        viewMode = mode;
        rebuildControlButtons();
        overlayButton.collapse();
    }

    /**
     * Binds the five playback speed buttons plus the status text and the PTZ hint layer that live
     * in the same layout.
     */
    private void bindPlaybackButtons(ViewGroup layer) {
        fastRewindButton = layer.findViewById(R.id.fast_rewind_btn);
        fastRewindButton.setOnClickListener(view -> onFastRewindClick(view));
        rewindButton = layer.findViewById(R.id.rewind_btn);
        rewindButton.setOnClickListener(view -> onRewindClick(view));
        pauseButton = layer.findViewById(R.id.pause_btn);
        pauseButton.setOnClickListener(view -> onPauseClick(view));
        playButton = layer.findViewById(R.id.play_btn);
        playButton.setOnClickListener(view -> onPlayClick(view));
        fastForwardButton = layer.findViewById(R.id.fast_forward_btn);
        fastForwardButton.setOnClickListener(view -> onFastForwardClick(view));
        toastText = layer.findViewById(R.id.toast_text);
        ptzControlLayer = layer.findViewById(R.id.ptz_control_layer);
    }

    /**
     * Showing restores the bottom layer: when locked only its opacity comes back, otherwise the
     * controls slide open. Hiding fades it to transparent in landscape only; in portrait it stays
     * visible.
     */
    private void fadeBottomLayer(boolean show) {
        mainHandler.removeMessages(MSG_FADE_BOTTOM);
        if (show) {
            if (lockCheckBox.isChecked()) {
                bottomControlLayer.animate().alpha(1.0f).setDuration(150L).start();
            } else {
                setControlsOpen(true);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomControlLayer.animate().alpha(0.0f).setDuration(150L).start();
        }
    }

    /**
     * Creates renderView's first render module and applies the viewer settings, then wires its
     * gestures to this class. A scaleType default of 3 is the value the stretch button treats as
     * on, and the letterbox setting is the one onOsdClick saves.
     */
    private void bindRenderView(ViewGroup layer) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        SharedPreferences prefs = SettingsPrefs.getSettings(ctx);
        int scaleType = prefs.getInt("viewerScaleType", 3);
        int backgroundColor = prefs.getInt("viewerBackgroundColor", -1576194);
        int osdColor = prefs.getInt("viewerOsdColor", -1);
        int posColor = prefs.getInt("viewerPosColor", -1);
        int posSize = prefs.getInt("viewerPosSize", 70);
        boolean letterBox = prefs.getBoolean("viewerOsdLetterBox", false);

        RenderModule initialRender = new HistoryRenderModule();
        initialRender.setLetterBox(letterBox);
        renderView = layer.findViewById(R.id.renderview);
        renderView.setRenderModule(initialRender);
        renderView.setScaleType(scaleType);
        renderView.setBackgroundColor(backgroundColor);
        renderView.setOsdColor(osdColor);
        renderView.setPosColor(posColor);
        renderView.setPosSize(posSize);
        renderView.setOnRenderListener(new RenderListener(getActivity()) {
            @Override
            public void onChannelSelected(int index, int flags, int channel) {
                ConnectionConfig device = PlaylistStore.getCurrent();
                int primaryChannel = device != null ? device.audioChannel : -1;
                // Audio follows the tapped channel when it is on for another channel; with audio
                // off or the same channel nothing is sent.
                if (channel > -1 && primaryChannel > -1 && primaryChannel != channel) {
                    streamController.toggleAudio(device, channel);
                }
                loadChannelPtzSpeed(channel);
                if (lockCheckBox.isChecked()) {
                    fadeBottomLayer(true);
                } else {
                    setControlsOpen(true);
                }
            }

            @Override
            public void onSortModeChanged(int mode) {
                resetDivideLayer();
                ConnectionConfig device = PlaylistStore.getCurrent();
                if (device == null) {
                    return;
                }
                RenderModule renderModule = renderView.getRenderModule();
                if (renderModule instanceof GridPanHandler) {
                    return;
                }
                if (renderModule instanceof ZoomPanHandler) {
                    // Inside onSortModeChanged a zoomed single channel is stored as mode 1,
                    // whatever the render module reports.
                    mode = 1;
                }
                // The display mode is kept in lastDivideMode so onConnected can restore it. A
                // zoomed single channel is stored as 1. GridPanHandler layouts are not stored. An
                // unchanged value skips the database write.
                if (mode == device.lastDivideMode) {
                    return;
                }
                device.lastDivideMode = mode;
                DeviceDatabase2.saveChannelInfo(device);
            }

            @Override
            public void onChannelTouch(int flags, int id, int channel) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "Double clicked, change view: " + channel);
                }
                // A double tap cancels any channel still pending from a push message.
                pendingChannel = -2;
                // A double tap toggles: a zoomed view returns to the grid, a grid zooms the tapped
                // channel.
                if (renderView.hasHighResChannel()) {
                    showChannel(-1, true);
                } else {
                    showChannel(channel, true);
                }
                // The layout changed, so the streams are requested again for the new high- and
                // low-resolution channels.
                restartStreamView();
            }

            @Override
            public void onPageChanged(boolean forward) {
                if (recordPath != null) {
                    stopRecording();
                }
                if (renderView == null) {
                    Log.e(TAG, "Fling, no renderView: ASSERT!");
                    return;
                }
                // Flings page through channels only while one is zoomed, wrapping at both ends:
                // with 16 channels, going forward from index 15 gives 0 and going back from 0
                // gives 15.
                if (renderView.hasHighResChannel()) {
                    int index = renderView.currentIndex + (forward ? 1 : -1);
                    if (index < 0) {
                        index = renderView.getChannelCount() - 1;
                    } else if (index >= renderView.getChannelCount()) {
                        index = 0;
                    }
                    // An empty slot at the new index ends the fling without changing channel.
                    if (renderView.getChannelAt(index) == null) {
                        return;
                    }
                    renderView.currentIndex = index;
                    ConnectionConfig device = PlaylistStore.getCurrent();
                    int primaryChannel = device != null ? device.audioChannel : -1;
                    int selectedChannel = renderView.getCurrentChannel();
                    if (selectedChannel > -1 && primaryChannel > -1 && primaryChannel != selectedChannel) {
                        streamController.toggleAudio(device, selectedChannel);
                    }
                    loadChannelPtzSpeed(selectedChannel);
                    showChannel(selectedChannel, true);
                    restartStreamView();
                    if (LogConfig.verbose) {
                        Log.v(TAG, "Fling, change channel");
                    }
                }
            }

            @Override
            public void onGestureBegin() {
                showChannel(renderView.getCurrentChannel(), true);
                restartStreamView();
            }

            @Override
            public void onGestureEnd() {
                // Ending the gesture returns to the multi-channel layout with mode 2.
                switchToMultiView(2);
                restartStreamView();
            }

            @Override
            public void onChannelMaskChanged(int enabledMask) {
                // Recording stops when none of the channels the timeline shows stays enabled: a
                // visible mask of 0b0011 against a new mask of 0b1100 gives 0 and stops it.
                if (recordPath != null && (timelineView.visibleChannelMask & enabledMask) == 0) {
                    stopRecording();
                }
                ConnectionConfig device = PlaylistStore.getCurrent();
                int primaryChannel = device != null ? device.audioChannel : -1;
                int selectedChannel = renderView.getCurrentChannel();
                if (selectedChannel > -1 && primaryChannel > -1 && primaryChannel != selectedChannel) {
                    streamController.toggleAudio(device, selectedChannel);
                }
                // Only the enabled channels keep their video, and the timeline shows the same
                // mask.
                streamController.showDeviceVideo(device, 0, enabledMask);
                timelineView.visibleChannelMask = enabledMask;
                sendMainMessage(MSG_INVALIDATE_TIMELINE);
            }

            @Override
            public void onPtzMove(int action, float value, int channel) {
                ConnectionConfig device = PlaylistStore.getCurrent();
                switch (action) {
                    // Maps render-view PTZ gestures to setPtzPosition codes at ptzSpeed; actions
                    // without a case, such as 0, 3 or 7, send code 100 with speed 0, which ends
                    // movement.
                    case 1:
                        streamController.setPtzPosition(device, channel, 2, ptzSpeed);
                        break;
                    case 2:
                        streamController.setPtzPosition(device, channel, 3, ptzSpeed);
                        break;
                    case 4:
                        streamController.setPtzPosition(device, channel, 0, ptzSpeed);
                        break;
                    case 5:
                        streamController.setPtzPosition(device, channel, 10, ptzSpeed);
                        break;
                    case 6:
                        streamController.setPtzPosition(device, channel, 12, ptzSpeed);
                        break;
                    case 8:
                        streamController.setPtzPosition(device, channel, 1, ptzSpeed);
                        break;
                    case 9:
                        streamController.setPtzPosition(device, channel, 11, ptzSpeed);
                        break;
                    case 10:
                        streamController.setPtzPosition(device, channel, 13, ptzSpeed);
                        break;
                    default:
                        streamController.setPtzPosition(device, channel, 100, 0);
                        break;
                }
            }

            @Override
            public void onPtzStop(int channel) {
                ConnectionConfig device = PlaylistStore.getCurrent();
                streamController.setPtzPosition(device, channel, 100, 0);
            }

            @Override
            public void onOrderChanged(byte[] sortOrder) {
                ConnectionConfig device = PlaylistStore.getCurrent();
                if (device == null) {
                    return;
                }
                renderView.saveSortOrder(device);
                DeviceDatabase2.saveChannelInfo(device);
            }

            @Override
            public void onPtzZoom(int command, int channel) {
                ConnectionConfig device = PlaylistStore.getCurrent();
                switch (command) {
                    // The two zoom gestures send 4 and 5, the same codes mapPtzCommand uses for
                    // zoom plus and minus, at speed 1.
                    case 16:
                        streamController.setPtzPosition(device, channel, 4, 1);
                        break;
                    case 32:
                        streamController.setPtzPosition(device, channel, 5, 1);
                        break;
                    default:
                        streamController.setPtzPosition(device, channel, 100, 0);
                        break;
                }
            }
        });
        // The PTZ module is built with the context and given to renderView, which uses it in PTZ
        // mode.
        PtzController ptzModule = new PtzController();
        ptzModule.init(ctx);
        renderView.setPtzModule(ptzModule);
        renderView.frameBitmaps = PlaylistStore.getThumbnails();
        ViewTreeObserver observer = layer.getViewTreeObserver();
        // Watches the layout until the bottom layer has a size. Each size change updates the swipe
        // limit and redraws; the first one also applies the saved state, so locked controls saved
        // as closed start closed.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean firstLayout = true;
            int lastWidth = 0;
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                // Only a change in the bottom layer's size does anything, so unrelated layout
                // passes cost nothing.
                if (lastWidth != bottomControlLayer.getWidth() || lastHeight != bottomControlLayer.getHeight()) {
                    if (bottomMenuController != null) {
                        // The swipe can move the layer at most its height minus the handle, the
                        // same offset the closed position uses.
                        bottomMenuController.setMaxOffset(bottomControlLayer.getHeight() - bottomMenuHandle.getHeight());
                    }
                    lastWidth = bottomControlLayer.getWidth();
                    lastHeight = bottomControlLayer.getHeight();
                    renderView.requestRender();
                    if (firstLayout) {
                        firstLayout = false;
                        Context ctx = getContext();
                        if (ctx == null) {
                            return;
                        }
                        SharedPreferences settings = SettingsPrefs.getSettings(ctx);
                        boolean locked = settings.getBoolean("playControlPin", false);
                        boolean open = settings.getBoolean("playControlOpen", true);
                        if (locked && !open && controlsOpen) {
                            setControlsOpen(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the device to start or stop panic recording and selects the button;
     * device.panicRecording changes only when onRecordChanged reports back.
     */
    private void setPanic(boolean enabled) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        streamController.setPanicRecord(device, enabled);
        if (panicButton != null) {
            panicButton.setSelected(enabled);
        }
    }

    /**
     * Binds the menu toggle, the lock box and both control layers from the saved playControlPin
     * and playControlOpen settings, and attaches a horizontal swipe controller to the bottom
     * layer.
     */
    private void bindBottomLayers(ViewGroup parent) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences prefs = SettingsPrefs.getSettings(activity);
        boolean locked = prefs.getBoolean("playControlPin", false);
        boolean menuOpen = prefs.getBoolean("playControlOpen", true);
        menuToggleButton = parent.findViewById(R.id.menu_raise_down_btn);
        menuToggleButton.setSelected(menuOpen);
        menuToggleButton.setOnClickListener(view -> onMenuToggle(view));
        lockCheckBox = parent.findViewById(R.id.menu_lock_checkbox);
        lockCheckBox.setChecked(locked);
        // The lock choice is saved right away and the hide timers restart under the new rule.
        lockCheckBox.setOnCheckedChangeListener((button, enabled) -> onLockChanged(prefs, button, enabled));
        upperControlLayer = parent.findViewById(R.id.upper_control_layer);
        bottomControlLayer = parent.findViewById(R.id.bottom_control_layer);
        ViewTreeObserver observer = bottomControlLayer.getViewTreeObserver();
        // The layers' positions depend on their heights, so each height change re-places them and
        // re-applies the open state.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                if (lastHeight != bottomControlLayer.getHeight()) {
                    lastHeight = bottomControlLayer.getHeight();
                    updateControlLayerPositions();
                    setControlsOpen(controlsOpen);
                }
            }
        });
        bottomMenuController = new SwipeTouchListener(activity);
        bottomMenuController.setHorizontal(true);
        bottomMenuController.setTarget(bottomControlLayer);
        bottomMenuController.setListener(new SwipeTouchListener.SwipeCallback() {
            @Override
            public void onPress() {
                timelineView.invalidate();
            }

            @Override
            public void onTap(boolean isOpen) {
                // The hide timer restarts only when the tap leaves the menu closed.
                if (!isOpen) {
                    scheduleAutoHide();
                }
            }
        });
        bottomMenuHandle = parent.findViewById(R.id.bottom_menu_handle_layer);
    }

    /**
     * PTZ is only allowed in live view, so in playback this always turns it off. Turning it on
     * zooms the current channel if needed and shows the hint layer, which fades out over 2 s;
     * turning it off stops any movement and hides the hint. The strip and bar are then rebuilt,
     * because buildControlOptions offers other buttons in PTZ mode.
     */
    private void setPtzMode(boolean enabled) {
        renderView.setPTZmode(selectedDateTime == null && enabled);
        selectedPtzButton = -1;
        if (renderView.isPtzMode()) {
            if (!renderView.hasHighResChannel()) {
                showChannel(renderView.getCurrentChannel(), true);
                restartStreamView();
            }
            renderView.forceRedraw();
            ptzControlLayer.setAlpha(1.0f);
            ptzControlLayer.setVisibility(View.VISIBLE);
            ptzControlLayer.animate()
                    .setDuration(2000L)
                    .setInterpolator(new AccelerateInterpolator())
                    .alpha(0.0f)
                    .start();
        } else {
            ConnectionConfig device = PlaylistStore.getCurrent();
            streamController.setPtzPosition(device, renderView.getCurrentChannel(), 100, 0);
            ptzControlLayer.setVisibility(View.GONE);
        }
        // selectPtzMode(-1) deselects every PTZ function button; resetDivideLayer then clears
        // selectedPtzButton and restores the divide buttons.
        selectPtzMode(-1);
        resetDivideLayer();
        rebuildControlButtons();
        ptzButton.setSelected(renderView.isPtzMode());
        renderView.requestRender();
    }

    /**
     * Connects the timeline to playback: dragging previews the time, releasing seeks through
     * seekTimeline, and touching pauses the hide timers. Both time callbacks need a playback
     * session.
     */
    private void bindTimeline(ViewGroup layer) {
        timelineControlLayer = layer.findViewById(R.id.timeline_control_layer);
        timelineView = layer.findViewById(R.id.timeline_view);
        timelineView.setZoomView(false);
        timelineView.setOnTimelineListener(new TimelineView.TimelineListener() {
            @Override
            public void onTimeChanged(int position) {
                ConnectionConfig device = PlaylistStore.getCurrent();
                if (device == null || !device.playConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }
                // Dragging only previews the time; the seek happens in onTimeSelected. 3725 s
                // shows 01:02:05.
                int hours = position / 3600;
                int remaining = position - hours * 3600;
                int minutes = remaining / 60;
                remaining -= minutes * 60;
                String label = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, remaining);
                showStatusText(label);
            }

            @Override
            public void onRawTouch(MotionEvent event) {
                // Each press reported here shows the rec_not_support_search message; other touch
                // actions are ignored.
                if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_DOWN) {
                    showToast(Localizer.translate("l10n_rec_not_support_search"), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onTouchStateChanged(boolean active) {
                // Controls stay visible while the timeline is touched, and the hide timers restart
                // on release.
                if (active) {
                    mainHandler.removeMessages(MSG_AUTO_HIDE);
                    mainHandler.removeMessages(MSG_FADE_BOTTOM);
                } else {
                    scheduleAutoHide();
                }
            }

            @Override
            public void onTimeSelected(int position) {
                ConnectionConfig device = PlaylistStore.getCurrent();
                if (device == null || !device.playConnected) {
                    Log.v(TAG, "Device not connected");
                    return;
                }
                if (LogConfig.verbose) {
                    Log.v(TAG, "play stream " + position + " position");
                }
                seekTimeline(position);
            }
        });
    }

    /**
     * Shows three digit pickers plus set, delete and call buttons. The hundreds picker runs 0 to 5
     * but shows 0, 1, 2, 0, 1, 2, and the handlers use its value modulo 3, so positions 3 to 5
     * repeat 0 to 2 and a shown 000 to 299 covers every preset.
     */
    private void showPresetLayer() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        ViewGroup layer = (ViewGroup) View.inflate(ctx, R.layout.layer_ptz_preset, null);
        ptzFunctionLayer.addView(layer);
        NumberPicker hundreds = layer.findViewById(R.id.preset_num_1_input);
        NumberPicker tens = layer.findViewById(R.id.preset_num_2_input);
        NumberPicker ones = layer.findViewById(R.id.preset_num_3_input);
        hundreds.setMinValue(0);
        tens.setMinValue(0);
        ones.setMinValue(0);
        hundreds.setMaxValue(5);
        tens.setMaxValue(9);
        ones.setMaxValue(9);

        // Picker texts are tinted through tintPickerText, which sets the drawn paint as well as
        // the edit field.
        int textColor = UiCompat.getCompatColor(ctx, R.color.play_control_text_idle);
        tintPickerText(hundreds, textColor);
        tintPickerText(tens, textColor);
        tintPickerText(ones, textColor);

        hundreds.setDisplayedValues(new String[]{"0", "1", "2", "0", "1", "2"});
        Button setButton = layer.findViewById(R.id.preset_set_btn);
        setButton.setText(Localizer.translate("l10n_ptz_set"));
        setButton.setOnClickListener(view -> onPresetSet(hundreds, tens, ones, view));
        Button delButton = layer.findViewById(R.id.preset_del_btn);
        delButton.setText(Localizer.translate("l10n_ptz_delete"));
        delButton.setOnClickListener(view -> onPresetDelete(hundreds, tens, ones, view));
        Button callButton = layer.findViewById(R.id.preset_call_btn);
        callButton.setText(Localizer.translate("l10n_ptz_call"));
        callButton.setOnClickListener(view -> onPresetCall(hundreds, tens, ones, view));
    }

    /**
     * The ABC button can be enabled only when asked to, while not talking, for a device that
     * reports ABC support and has at least one ABC channel.
     */
    private boolean canTalk(boolean enabled) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null) {
            return false;
        }
        return enabled && !talking && device.abcSupport > 0 && device.abcChannelMask != 0;
    }

    /**
     * Shows the speed slider for the current channel. Progress is 0-based while the speed is
     * 1-based, so progress 4 shows and sends speed 5; each change is stored for the channel at
     * once.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showPtzSpeedLayer() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        ViewGroup layer = (ViewGroup) View.inflate(ctx, R.layout.layer_ptz_speed, null);
        ptzFunctionLayer.addView(layer);
        TextView speedText = layer.findViewById(R.id.ptz_speed_text);
        speedText.setText(Localizer.translateFormat("l10n_ptz_speed_text", ptzSpeed));
        SeekBar seekBar = layer.findViewById(R.id.ptz_speed_seeker);
        seekBar.setProgress(ptzSpeed - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
                ptzSpeed = value + 1;
                speedText.setText(Localizer.translateFormat("l10n_ptz_speed_text", ptzSpeed));
                saveChannelPtzSpeed();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {}

            @Override
            public void onStopTrackingTouch(SeekBar seek) {}
        });
        // The slider sits in a horizontal scroll view, which would otherwise take over the drag;
        // onSpeedTouch stops that for the duration of the touch.
        seekBar.setOnTouchListener((v, e) -> onSpeedTouch(v, e));
    }

    /**
     * True in live view and when the playback day matches the current date; the time of day is not
     * compared.
     */
    private boolean isToday() {
        if (selectedDateTime == null) {
            return true;
        }
        int[] now = DsConverter.toDateFields(false, System.currentTimeMillis());
        return now[0] == selectedDateTime[0]
                && now[1] == selectedDateTime[1]
                && now[2] == selectedDateTime[2];
    }

    /**
     * Shows the plus and minus buttons that drive zoom, focus or iris while held.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showPtzPlusMinus() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        ViewGroup layer = (ViewGroup) View.inflate(ctx, R.layout.layer_ptz_plus_minus, null);
        ptzFunctionLayer.addView(layer);
        ImageButton plusButton = layer.findViewById(R.id.plus_btn);
        plusButton.setOnTouchListener((v, e) -> onPlusTouch(v, e));
        ImageButton minusButton = layer.findViewById(R.id.minus_btn);
        minusButton.setOnTouchListener((v, e) -> onMinusTouch(v, e));
    }

    private void onBackClick(View view) {
        goBack();
    }

    /**
     * Shows channels in a GridPanHandler layout, reusing the current one or replacing another
     * module and copying its state. A mode of 0 or below keeps the mode copied from the old
     * module, and no channel keeps the high-resolution stream.
     */
    private void switchToSingleView(int divideMode) {
        RenderModule render = renderView.getRenderModule();
        multiViewMode = false;
        if (render instanceof GridPanHandler) {
            render.setDivideMode(divideMode);
            render.applyLayout(true, false);
        } else {
            RenderModule gridRender = new GridPanHandler();
            if (render != null) {
                gridRender.copyStateFrom(render);
            }
            if (divideMode > 0) {
                gridRender.setDivideMode(divideMode);
            }
            renderView.setRenderModule(gridRender);
        }
        renderView.setHighResChannel(-1);
        renderView.requestRender();
    }

    /**
     * Cycles the OSD through three states. Off turns the overlay on; on without a title bar turns
     * letterboxing on; on with a title bar turns letterboxing and the overlay off. The letterbox
     * choice is saved for bindRenderView.
     */
    private void onOsdClick(Context ctx, View view) {
        SharedPreferences prefs = SettingsPrefs.getSettings(ctx);
        RenderModule render = renderView.getRenderModule();
        if (renderView.overlayEnabled) {
            if (render != null && render.getTitleBarRatio() == 0.0f) {
                render.setLetterBox(true);
                render.applyLayout(true, false);
                prefs.edit().putBoolean("viewerOsdLetterBox", true).apply();
            } else if (render != null) {
                render.setLetterBox(false);
                render.applyLayout(true, false);
                renderView.overlayEnabled = false;
                prefs.edit().putBoolean("viewerOsdLetterBox", false).apply();
            }
        } else {
            renderView.overlayEnabled = true;
        }
        renderView.requestRender();
        osdButton.setSelected(renderView.overlayEnabled);
        overlayButton.setButtonSelected(5, renderView.overlayEnabled);
        scheduleAutoHide();
    }

    /**
     * The device decides the audio channel in toggleAudio. The speaker buttons then show whether
     * audioChannel is set afterwards.
     */
    private void setDivideChannel(int channelIndex) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null) {
            return;
        }
        streamController.toggleAudio(device, channelIndex);
        boolean enabled = device.audioChannel > -1;
        speakerButton.setSelected(enabled);
        overlayButton.setButtonSelected(3, enabled);
    }

    /**
     * Switches between live and playback. From live it needs a playback session: if there is none
     * it connects one and sets resumeLiveOnConnect so onConnected opens the calendar, otherwise
     * the calendar opens now. From playback it returns to live, connecting or resuming the live
     * session.
     */
    private void onLiveClick(View view) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null) {
            Log.v(TAG, "No device info");
            return;
        }
        if (!checkNetwork()) {
            Log.v(TAG, "No network connection");
            return;
        }
        if (LogConfig.verbose) {
            Log.v(TAG, (selectedDateTime == null ? "Play" : "Live") + " button activated");
        }
        if (recordPath != null) {
            stopRecording();
        }
        // Audio, talking and the current show all stop before the mode changes.
        setDivideChannel(-1);
        setTalking(false);
        streamController.stopShow(device);
        reconnectCount = 0;
        if (selectedDateTime == null) {
            if (!device.playConnected) {
                resumeLiveOnConnect = true;
                startStreams(device, false, true);
            } else {
                startPlayback();
            }
        } else {
            // For a day other than today, toggleLivePlayback runs while selectedDateTime still
            // holds that day, resetting the timeline, stopping the show and reloading search data
            // before live view starts.
            if (!isToday()) {
                toggleLivePlayback();
            }
            selectedDateTime = null;
            if (!device.liveConnected) {
                startStreams(device, true, false);
            } else {
                resumeStreams();
            }
        }
    }

    /**
     * Starts or stops sending microphone audio to the current channel through requestDvrTalk. If
     * the device's channel bit is set, the talk button is disabled until MSG_TALK_ENABLE arrives 3
     * s later.
     */
    private void setTalking(boolean enabled) {
        talking = enabled;
        if (enabled) {
            resetDivideLayer();
            audioRecorder.start(8000, 1024, new AudioRecorder.DataCallback() {
                @Override
                public void onAudioData(byte[] audio, int length) {
                    ConnectionConfig device = PlaylistStore.getCurrent();
                    streamController.requestDvrTalk(device, renderView.getCurrentChannel(), audio, length);
                }

                @Override
                public void onAudioError(int error) {
                    Log.e(TAG, "Audio read error: " + error);
                }
            });
        } else {
            audioRecorder.stop();
        }

        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device != null && device.isChannelBitSet()) {
            lastTalkTime = System.currentTimeMillis();
            // The 3000 ms delay matches the test in updateButtonStates, which keeps the button
            // disabled for about that long after lastTalkTime.
            mainHandler.sendEmptyMessageDelayed(MSG_TALK_ENABLE, 3000L);
            talkButton.setEnabled(false);
        }

        talkButton.setSelected(talking);
        if (abcButton != null) {
            // The ABC button depends on talking, so it is re-evaluated after each change.
            abcButton.setEnabled(canTalk(true));
        }
    }

    private void onScrollChanged(View view, int x, int y, int oldX, int oldY) {
        scheduleAutoHide();
    }

    /**
     * Turns the POS text overlay on or off for the view and both menus.
     */
    private void setPosEnabled(boolean enabled) {
        renderView.markersEnabled = enabled;
        renderView.requestRender();
        posButton.setSelected(enabled);
        overlayButton.setButtonSelected(11, enabled);
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device != null) {
            // The POS choice is kept per device in showPos, and onConnecting restores it into
            // markersEnabled.
            device.showPos = enabled;
            DeviceDatabase2.saveChannelInfo(device);
        }
    }

    private boolean onControlTouch(View view, MotionEvent event) {
        scheduleAutoHide();
        return false;
    }

    /**
     * Opens the calendar picker for choosing a playback day, starting at the selected day or
     * today. It needs a playback session and does nothing while a picker is open; recording, the
     * current show and PTZ stop first.
     */
    private void startPlayback() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (playbackLoader != null) {
            return;
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.playConnected) {
            Log.v(TAG, "Device not connected?");
            return;
        }
        if (selectedDateTime != null) {
            // The timeline position is copied back first, so the picker starts from the time
            // currently shown.
            timelineView.getTimeFields(selectedDateTime);
        }
        int[] initialDate = selectedDateTime;
        if (initialDate == null) {
            initialDate = DsConverter.toDateFields(false, System.currentTimeMillis());
        }
        if (recordPath != null) {
            stopRecording();
        }
        streamController.stopShow(device);
        setPtzMode(false);
        playbackLoader = new CalendarPickerDialog(activity, initialDate, new CalendarPickerDialog.PickerCallback() {
            @Override
            public void onCancelled() {
                if (destroyed) {
                    playbackLoader.dismiss(null);
                    playbackLoader = null;
                    return;
                }
                // Cancelling before any stream has started leaves the screen, since there is
                // nothing to go back to.
                if (!liveStarted) {
                    goBack();
                    return;
                }
                resumeStreams();
                playbackLoader.dismiss(getActivity());
                playbackLoader = null;
            }

            @Override
            public void onConfirmed(int[] dateTime, int pageCount) {
                if (destroyed) {
                    playbackLoader.dismiss(null);
                    playbackLoader = null;
                    return;
                }
                // With no records the picker stays open after the toast, so another day can be
                // picked.
                if (pageCount < 1) {
                    showToast(Localizer.translate("l10n_no_record_data"), Toast.LENGTH_SHORT);
                    return;
                }
                if (dateTime != null) {
                    selectedDateTime = dateTime;
                    recordIndex = 0;
                    playbackSpeed = 1.0f;
                    // Several record pages ask the user to pick one through showRecordList; a
                    // single page starts playback directly.
                    if (pageCount > 1) {
                        showRecordList(pageCount);
                    } else {
                        toggleLivePlayback();
                    }
                } else {
                    // A confirm without a date resumes the previous streams, like a cancel.
                    resumeStreams();
                }
                playbackLoader.dismiss(getActivity());
                playbackLoader = null;
            }
        });
    }

    private void onControlButtonClick(View view) {
        // The tag holds the action code set in bindControlButtons; views without a tag do nothing.
        Integer action = (Integer) view.getTag();
        if (action != null) {
            handleControlAction(action);
        }
    }

    private void showConnectFailure(ConnectionConfig device) {
        Log.v(TAG, "No connection failure reason popup");
        String message = device.reasonText;
        // Codes 24, 25 and 26 get the login failure text. Otherwise the device's reasonText
        // text is used when non-empty, else a generic failure text.
        if (device.connectFailures == 24
                || device.connectFailures == 25
                || device.connectFailures == 26) {
            message = Localizer.translate("l10n_failed_to_connect_login");
        } else if (message == null || message.isEmpty()) {
            message = Localizer.translate("l10n_failed_to_connect_device");
        }
        errorDialog = showAlert(Localizer.translate("l10n_info"), message);
    }

    private void onDivideScrollChanged(View view, int x, int y, int oldX, int oldY) {
        scheduleAutoHide();
    }

    /**
     * Empties the channels on screen and in the timeline and shows the disconnect layer with its
     * reconnect button.
     */
    private void clearChannels() {
        renderView.setChannelCount(0);
        timelineView.setChannelCount(0);
        timelineView.reset();
        timelineView.invalidate();
        disconnectLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Handles a divide-layout button. A new mode of 1 zooms the current channel, any other new
     * mode shows that grid. Tapping the mode already shown switches to the other grid type: from
     * GridPanHandler to the multi view, and in portrait from other modules to GridPanHandler, with
     * mode 2 if the current mode is 4 or more and 1 otherwise.
     */
    private void onDivideButtonClick(View view) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || (!device.liveConnected && !device.playConnected)) {
            Log.v(TAG, "Device not connected");
            return;
        }
        // The tag is the 1-based mode set in buildDivideButtons.
        int targetIndex = (Integer) view.getTag();
        scheduleAutoHide();
        // Layouts cannot change in PTZ mode; the hide timer still restarts.
        if (renderView.isPtzMode()) {
            return;
        }
        if (recordPath != null) {
            stopRecording();
        }
        RenderModule render = renderView.getRenderModule();
        if (render == null) {
            return;
        }
        int currentIndex = render.getDivideMode();
        if (render instanceof ZoomPanHandler) {
            // A zoomed view counts as mode 1 so it matches the first button.
            currentIndex = 1;
        }
        if (currentIndex == targetIndex) {
            int orientation = getResources().getConfiguration().orientation;
            if (render instanceof GridPanHandler) {
                switchToMultiView(targetIndex);
            } else if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                switchToSingleView(currentIndex >= 4 ? 2 : 1);
            }
        } else if (targetIndex == 1) {
            showChannel(renderView.getCurrentChannel(), true);
        } else {
            switchToMultiView(targetIndex);
        }
        restartStreamView();
    }

    /**
     * Asks for user name and password for a device that has none; the dialog cannot be dismissed
     * without choosing OK or Cancel.
     */
    private void showLoginDialog(ConnectionConfig device) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        View loginView = View.inflate(ctx, R.layout.popup_login, null);
        EditText idField = loginView.findViewById(R.id.id_input);
        EditText pwField = loginView.findViewById(R.id.pw_input);
        idField.setHint(Localizer.translate("l10n_id"));
        pwField.setHint(Localizer.translate("l10n_password"));
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        errorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(device.name)
                .setMessage(Localizer.translate("l10n_input_id_and_password"))
                .setView(loginView)
                .setPositiveButton(Localizer.translate("l10n_okay"), (dialog, which) -> onLoginConfirmed(device, idField, pwField, dialog, which))
                .setNegativeButton(Localizer.translate("l10n_cancel"), (dialog, which) -> onLoginCancelled(dialog, which))
                .setCancelable(false)
                .show();
    }

    /**
     * Switches to a GridPanHandler layout with the tapped mode, doing nothing when that mode is
     * already visible or PTZ mode is on.
     */
    private void onGridDivideClick(View view) {
        ConnectionConfig activeDevice = PlaylistStore.getCurrent();
        if (activeDevice == null || (!activeDevice.liveConnected && !activeDevice.playConnected)) {
            Log.v(TAG, "Device not connected");
            return;
        }
        int targetMode = (Integer) view.getTag();
        scheduleAutoHide();
        if (renderView.isPtzMode()) {
            return;
        }
        RenderModule display = renderView.getRenderModule();
        if (display == null) {
            return;
        }
        int visibleMode = display instanceof ZoomPanHandler ? 1 : display.getDivideMode();
        if (visibleMode != targetMode) {
            switchToSingleView(targetMode);
            restartStreamView();
        }
    }

    /**
     * Slides both control layers in or out over 150 ms and saves the state. When opening, the
     * bottom layer also regains full opacity and sits one timeline height lower in live view; when
     * the close animation ends, the bottom layer is set to fade 3 s later.
     */
    private void setControlsOpen(boolean visible) {
        mainHandler.removeMessages(MSG_AUTO_HIDE);
        mainHandler.removeMessages(MSG_FADE_BOTTOM);
        controlsOpen = visible;
        menuToggleButton.setSelected(visible);
        Context ctx = getContext();
        if (ctx != null) {
            SettingsPrefs.getSettings(ctx).edit().putBoolean("playControlOpen", visible).apply();
        }
        Animator.AnimatorListener finishListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After opening, both layers are laid out again at their final position.
                if (controlsOpen) {
                    upperControlLayer.requestLayout();
                    bottomControlLayer.requestLayout();
                } else {
                    mainHandler.sendEmptyMessageDelayed(MSG_FADE_BOTTOM, 3000L);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        };
        if (visible) {
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            upperControlLayer.animate()
                    .translationY(0.0f)
                    .setDuration(150L)
                    .setInterpolator(interpolator)
                    .start();
            float timelineOffset = selectedDateTime == null ? timelineControlLayer.getHeight() : 0.0f;
            bottomControlLayer.animate()
                    .alpha(1.0f)
                    .translationY(timelineOffset)
                    .setDuration(150L)
                    .setInterpolator(interpolator)
                    .setListener(finishListener)
                    .start();
            if (LogConfig.verbose) {
                Log.i(TAG, "timeline resume by overlay menu");
            }
            timelineView.invalidate();
            scheduleAutoHide();
        } else {
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            upperControlLayer.animate()
                    .translationY(-upperControlLayer.getHeight())
                    .setDuration(150L)
                    .setInterpolator(interpolator)
                    .start();
            bottomControlLayer.animate()
                    .translationY(bottomControlLayer.getHeight() - bottomMenuHandle.getHeight())
                    .setDuration(150L)
                    .setInterpolator(interpolator)
                    .setListener(finishListener)
                    .start();
        }
    }

    /**
     * Toggles one alarm output. Output 2 uses bitmask 4: if that bit is clear the device is told
     * to turn it on and the bit is set, otherwise it is turned off and the XOR clears the bit. The
     * strip's selections are then refreshed.
     */
    private void onAlarmOutputClick(View view) {
        int outputIndex = (Integer) view.getTag();
        scheduleAutoHide();
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.liveConnected) {
            Log.v(TAG, "Device not connected");
            return;
        }
        int bitmask = 1 << outputIndex;
        int current = device.alarmOutputMask & bitmask;
        streamController.setAlarm(device, bitmask, current == 0);
        if (current == 0) {
            device.alarmOutputMask |= bitmask;
        } else {
            device.alarmOutputMask ^= bitmask;
        }
        // With alarmInputMode true, setAlarmInputs keeps the buttons and only updates which are
        // selected.
        setAlarmInputs(alarmInputMode);
    }

    /**
     * Lists the record pages of the chosen day with 1-based labels; choosing one or cancelling
     * starts playback.
     */
    private void showRecordList(int count) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, R.layout.item_simple_text);
        for (int i = 0; i < count; i++) {
            adapter.add(Localizer.translate("l10n_record_index") + " " + (i + 1));
        }
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.color.list_selector);
        listView.setOnItemClickListener((parent, view, position, id) -> onRecordIndexSelected(parent, view, position, id));
        recordListDialog = new AlertDialog.Builder(activity)
                .setView(listView)
                .setOnCancelListener(dialog -> onRecordListCancelled(dialog))
                .setCancelable(true)
                .show();
    }

    /**
     * Toggles the ABC channel for a strip button: another channel is set, the current one is
     * removed. Taps within 900 ms of the last switch are ignored: 500 ms later gives 500 + 100 =
     * 600, which is not above 1000.
     */
    private void onAudioClick(View view) {
        int inputIndex = (Integer) view.getTag();
        scheduleAutoHide();
        if (System.currentTimeMillis() - lastAudioSwitchTime + 100L <= 1000L) {
            Log.v(TAG, "Audio back channel select protected");
            return;
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.liveConnected) {
            Log.v(TAG, "Device not connected");
            return;
        }
        lastAudioSwitchTime = System.currentTimeMillis();
        // Rebuilding now, with lastAudioSwitchTime just set, shows the strip buttons disabled;
        // MSG_AUDIO_CHANNEL_ENABLE rebuilds them enabled after 1 s.
        setAlarmOutputs(alarmOutputMode && device.abcChannelMask != 0);
        mainHandler.sendEmptyMessageDelayed(MSG_AUDIO_CHANNEL_ENABLE, 1000L);
        if (device.abcChannel != inputIndex) {
            streamController.setAbc(device, inputIndex);
        } else {
            streamController.removeAbc(device, inputIndex);
        }
    }

    /**
     * Explains the folder permission and, on OK, starts the folder picker.
     */
    private void showSafPermission() {
        new AlertDialog.Builder(getActivity())
                .setTitle(Localizer.translate("l10n_permission_title"))
                .setMessage(Localizer.translate("l10n_permission_saf"))
                .setPositiveButton(Localizer.translate("l10n_okay"), (popup, which) -> onPermissionConfirmed(popup, which))
                .setCancelable(false)
                .show();
    }

    /**
     * Resets the retry budget, hides the disconnect message and connects the session the current
     * mode needs.
     */
    private void onReconnectClick(View view) {
        reconnectCount = 0;
        hideDisconnectLayer();
        ConnectionConfig device = PlaylistStore.getCurrent();
        boolean playback = selectedDateTime != null;
        startStreams(device, !playback, playback);
    }

    /**
     * Shows a short status such as a time or speed in the middle of the screen. A null message
     * fades it out over 200 ms; text shows at once and posts MSG_HIDE_TOAST after 1 s, which calls
     * back with null. A new text restarts the 1 s.
     */
    private void showStatusText(String message) {
        if (message == null) {
            toastText.animate().alpha(0.0f).setDuration(200L).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    toastText.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {}
            }).start();
        } else {
            toastText.animate().cancel();
            toastText.setAlpha(1.0f);
            toastText.setText(message);
            toastText.setVisibility(View.VISIBLE);
            mainHandler.removeMessages(MSG_HIDE_TOAST);
            mainHandler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 1000L);
        }
    }

    private void onMoreClick(View view) {
        overlayButton.expand();
        scheduleAutoHide();
    }

    /**
     * Prepares the screen for live view and starts it: view mode 0, the live button set, a
     * timeline set to 24:00:00 and the function layer shown, then showLive for the given high and
     * low channel flags. "LIVE" shows only when some channels use the low flag.
     */
    private void startLive(int highFlag, int lowFlag) {
        if (LogConfig.verbose) {
            Log.v(TAG, "Start live stream: " + highFlag + ", " + lowFlag);
        }
        liveStarted = true;
        selectedDateTime = null;
        updateDateLabel();
        setViewMode(0);
        updateButtonStates(true);
        // The timeline shows every channel that is streaming in either resolution.
        timelineView.visibleChannelMask = highFlag | lowFlag;
        timelineView.setTime(24, 0, 0);
        moreButton.setVisibility(View.GONE);
        functionLayer.setVisibility(View.VISIBLE);
        ptzControlLayer.setVisibility(View.GONE);
        controlLiveButton.setText(Localizer.translate("l10n_playback"));
        liveButton.setText(Localizer.translate("l10n_playback"));
        setControlsOpen(controlsOpen);
        ConnectionConfig device = PlaylistStore.getCurrent();
        streamController.showLive(device, highFlag, lowFlag);
        if (lowFlag != 0) {
            showStatusText("LIVE");
        }
    }

    /**
     * Speeds up reverse play, which recording does not allow. From any speed above -2 it jumps to
     * -2, then doubles each tap: -2, -4, -8, -16, -32, and stays at -32. The status shows the rate
     * as "-4x" and so on.
     */
    private void onFastRewindClick(View view) {
        scheduleAutoHide();
        if (recordPath != null) {
            showToast(Localizer.translate("l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
            return;
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.playConnected) {
            Log.v(TAG, "Device not connected");
            return;
        }
        if (playbackSpeed > -2.0f) {
            playbackSpeed = -2.0f;
        } else if (playbackSpeed > -32.0f) {
            playbackSpeed *= 2.0f;
        }
        String message = String.format(Locale.getDefault(), "%.0fx", playbackSpeed);
        showStatusText(message);
        streamController.setPlayRate(device, playbackSpeed);
        refreshSpeedSelection();
    }

    /**
     * Shows the channels and starts the stream the current mode needs, if its session is
     * connected. It does nothing while the device still has a live or playback request pending.
     */
    private void resumeStreams() {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || device.liveRequested || device.playbackRequested) {
            return;
        }
        if (recordPath != null) {
            stopRecording();
        }
        if (selectedDateTime == null) {
            if (!device.liveConnected) {
                return;
            }
            int channelCount = device.getChannelCount();
            loadChannelNames(channelCount);
            renderView.setSort(device);
            renderView.setChannelCount(channelCount);
            timelineView.setChannelCount(channelCount);
            // A channel from a push message is shown with the default layout for the channel
            // count.
            if (pendingChannel > -2) {
                showChannel(pendingChannel, false);
            }
            startLive(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        } else if (device.playConnected) {
            int channelCount = device.getChannelCount();
            loadChannelNames(channelCount);
            renderView.setSort(device);
            renderView.setChannelCount(channelCount);
            timelineView.setChannelCount(channelCount);
            timelineView.invalidate();
            if (pendingChannel > -2) {
                showChannel(pendingChannel, false);
            }
            startPlaybackStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
    }

    private void onRewindClick(View view) {
        scheduleAutoHide();
        if (recordPath != null) {
            showToast(Localizer.translate("l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
            return;
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.playConnected) {
            Log.v(TAG, "Device not connected");
            return;
        }
        // Plays backwards at normal speed; like fast rewind it is refused while recording.
        playbackSpeed = -1.0f;
        String message = String.format(Locale.getDefault(), "%.0fx", playbackSpeed);
        showStatusText(message);
        streamController.setPlayRate(device, playbackSpeed);
        refreshSpeedSelection();
    }

    /**
     * Prepares the screen for playback and starts it at selectedDateTime, which must be set. It
     * stops recording, PTZ and talking, switches to view mode 1, shows the timeline at the
     * selected time and requests the high and low channel flags at playbackSpeed.
     */
    private void startPlaybackStream(int highFlag, int lowFlag) {
        if (recordPath != null) {
            stopRecording();
        }
        liveStarted = true;
        refreshSpeedSelection();
        setPtzMode(false);
        setTalking(false);
        setViewMode(1);
        updateButtonStates(true);
        timelineControlLayer.setVisibility(View.VISIBLE);
        timelineView.setVisibility(View.VISIBLE);
        timelineView.visibleChannelMask = highFlag | lowFlag;
        timelineView.setTime(selectedDateTime[3], selectedDateTime[4], selectedDateTime[5]);
        timelineView.invalidate();
        // The more button appears only when bindOverlayMenu left buttons in the overlay.
        if (overlayButton.getButtonCount() > 0) {
            moreButton.setVisibility(View.VISIBLE);
        }
        functionLayer.setVisibility(View.GONE);
        ptzControlLayer.setVisibility(View.GONE);
        controlLiveButton.setText(Localizer.translate("l10n_live"));
        liveButton.setText(Localizer.translate("l10n_live"));
        setControlsOpen(controlsOpen);
        ConnectionConfig device = PlaylistStore.getCurrent();
        streamController.showPlayback(device, highFlag, lowFlag, selectedDateTime, playbackSpeed);
        if (lowFlag > 0) {
            String timeMessage = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                    selectedDateTime[3], selectedDateTime[4], selectedDateTime[5]);
            showStatusText(timeMessage);
        }
    }

    private void onPauseClick(View view) {
        scheduleAutoHide();
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.playConnected) {
            Log.v(TAG, "Device not connected");
            return;
        }
        // Pausing sets speed 0, which also makes onPlayFrame ignore frames.
        playbackSpeed = 0.0f;
        showStatusText("\u275a\u275a");
        streamController.setPlayRate(device, playbackSpeed);
        refreshSpeedSelection();
    }

    /**
     * Starts recording to a new folder named after the current time in milliseconds. At least
     * 314572800 bytes (300 MiB) must be free; otherwise a warning replaces any open dialog. If the
     * base folder is missing nothing happens.
     */
    private void startRecording() {
        long freeSpace = FileUtils.getAvailableStorage();
        if (freeSpace < 314572800L) {
            Log.w(TAG, "Not enough space for recording: " + freeSpace + " byte(s)");
            if (errorDialog != null) {
                errorDialog.dismiss();
            }
            errorDialog = showAlert(Localizer.translate("l10n_warning"), Localizer.translate("l10n_not_enough_space"));
            return;
        }
        File baseFolder = getRecordDirectory();
        if (baseFolder != null && baseFolder.exists()) {
            long now = System.currentTimeMillis();
            recordPath = baseFolder.getAbsolutePath() + File.separator + now;
            File recordFolder = new File(recordPath);
            // A fresh millisecond name rarely exists, but an existing folder is reused instead of
            // failing.
            if (!recordFolder.exists()) {
                if (!recordFolder.mkdirs()) {
                    Log.e(TAG, "Failed to create save folder");
                    recordPath = null;
                    return;
                }
                if (LogConfig.verbose) {
                    Log.v(TAG, "Create new save folder");
                }
            }
            ConnectionConfig device = PlaylistStore.getCurrent();
            boolean started;
            if (selectedDateTime == null) {
                started = streamController.startLiveBackup(device, recordPath);
            } else {
                // recording only supports forward playback
                if (playbackSpeed < 0.0f) {
                    playButton.performClick();
                }
                started = streamController.startPlayBackup(device, recordPath);
            }
            // On failure recordPath goes back to null, so the record state stays off.
            if (started) {
                recordButton.setSelected(true);
                overlayButton.setButtonSelected(7, true);
            } else {
                recordPath = null;
                recordButton.setSelected(false);
                overlayButton.setButtonSelected(7, false);
            }
            // The timeline cannot be moved while recording, so seeks do not cut the clip.
            timelineView.interactive = recordPath == null;
        }
    }

    private void onPlayClick(View view) {
        scheduleAutoHide();
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.playConnected) {
            Log.v(TAG, "Device not connected");
            return;
        }
        // Plays forward at normal speed from any other speed.
        playbackSpeed = 1.0f;
        String message = String.format(Locale.getDefault(), "%.0fx", playbackSpeed);
        showStatusText(message);
        streamController.setPlayRate(device, playbackSpeed);
        refreshSpeedSelection();
    }

    /**
     * Asks the device to stop recording and shows the saving layer; recordPath stays set until the
     * final MSG_RECORD. ConnectionListener.onAudioChanged queues the worker MSG_RECORD that copies
     * the files.
     */
    private void stopRecording() {
        if (recordPath == null) {
            return;
        }
        recordProgressText.setText(Localizer.translate("l10n_save_record_file"));
        recordingProgressLayer.setVisibility(View.VISIBLE);
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (selectedDateTime == null) {
            streamController.stopLiveBackup(device);
        } else {
            streamController.stopPlayBackup(device);
        }
    }

    private void onFastForwardClick(View view) {
        scheduleAutoHide();
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.playConnected) {
            Log.v(TAG, "Device not connected");
            return;
        }
        // Speeds up forward play: from below 2 it jumps to 2, then doubles each tap, 4, 8, 16, 32,
        // and stays at 32.
        if (playbackSpeed < 2.0f) {
            playbackSpeed = 2.0f;
        } else if (playbackSpeed < 32.0f) {
            playbackSpeed *= 2.0f;
        }
        String message = String.format(Locale.getDefault(), "%.0fx", playbackSpeed);
        showStatusText(message);
        streamController.setPlayRate(device, playbackSpeed);
        refreshSpeedSelection();
    }

    /**
     * Switches between scale type 3 and 0 and mirrors the state on both stretch buttons.
     */
    private void toggleStretch() {
        if (renderView.getScaleType() == 3) {
            renderView.setScaleType(0);
            overlayButton.setButtonSelected(22, false);
            stretchButton.setSelected(false);
        } else {
            renderView.setScaleType(3);
            overlayButton.setButtonSelected(22, true);
            stretchButton.setSelected(true);
        }
    }

    private void onMenuToggle(View view) {
        setControlsOpen(!controlsOpen);
    }

    /**
     * Captures the visible channels. Before Android Q the storage permission is requested and
     * onResult continues; from Q on a valid working folder starts the worker capture at once,
     * otherwise the folder request runs first.
     */
    private void startCapture() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        StorageHelper storage = PlaylistStore.getThumbnailCache(ctx);
        SpriteState[] channels = renderView.getVisibleChannels();
        if (channels == null) {
            Log.w(TAG, "No frame for capture");
            showToast(Localizer.translate("l10n_no_frame_data"), Toast.LENGTH_SHORT);
            return;
        }
        // false routes the permission and folder results to capture, not recording.
        recordPending = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            showConfirmDialog("android.permission.WRITE_EXTERNAL_STORAGE",
                    Localizer.translate("l10n_permission_desc_capture"), "permissionStorage");
        } else if (storage.isWorkingDirectoryValid()) {
            captureProgressText.setText(Localizer.translate("l10n_save_capture_file"));
            captureProgressLayer.setVisibility(View.VISIBLE);
            sendWorkerMessageArgs(MSG_CAPTURE, 0, 0, channels);
        } else {
            showSafPermission();
        }
    }

    /**
     * Saves the lock choice as playControlPin and restarts the hide timers under it.
     */
    private void onLockChanged(SharedPreferences prefs, CompoundButton button, boolean checked) {
        prefs.edit().putBoolean("playControlPin", checked).apply();
        scheduleAutoHide();
    }

    /**
     * Same permission and folder checks as startCapture, but with recordPending true so the
     * results start recording.
     */
    private void requestRecord() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        StorageHelper storage = PlaylistStore.getThumbnailCache(ctx);
        recordPending = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            showConfirmDialog("android.permission.WRITE_EXTERNAL_STORAGE",
                    Localizer.translate("l10n_permission_desc_recording"), "permissionStorage");
        } else if (storage.isWorkingDirectoryValid()) {
            startRecording();
        } else {
            showSafPermission();
        }
    }

    /**
     * Sends a preset-set command for the three picker digits. With 1, 2 and 5 chosen the preset is
     * 125 - 1 = 124, so presets are sent 0-based; 000 gives -1 and is ignored.
     */
    private void onPresetSet(NumberPicker h, NumberPicker t, NumberPicker o, View view) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device != null && device.liveConnected) {
            int preset = ((h.getValue() % 3) * 100)
                    + (t.getValue() * 10)
                    + o.getValue() - 1;
            if (preset < 0) {
                return;
            }
            streamController.controlPtz(device, renderView.getCurrentChannel(), 23, preset);
        }
    }

    /**
     * The answer arrives in onResult, which starts talking when it is granted.
     */
    private void requestAudioPermission() {
        showConfirmDialog("android.permission.RECORD_AUDIO",
                Localizer.translate("l10n_permission_desc_audio"), "permissionAudio");
    }

    /**
     * Same digit handling as onPresetSet but sends the delete command 24.
     */
    private void onPresetDelete(NumberPicker h, NumberPicker t, NumberPicker o, View view) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device != null && device.liveConnected) {
            int preset = ((h.getValue() % 3) * 100)
                    + (t.getValue() * 10)
                    + o.getValue() - 1;
            if (preset < 0) {
                return;
            }
            streamController.controlPtz(device, renderView.getCurrentChannel(), 24, preset);
        }
    }

    /**
     * Shows one button per alarm output, at most 16, and marks the active ones. rebuild false only
     * refreshes selections when the buttons are already shown; it does nothing otherwise. A mask
     * of 0b101 selects buttons 0 and 2.
     */
    private void setAlarmInputs(boolean rebuild) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.liveConnected) {
            return;
        }
        // The limit of 16 matches the number of icons below.
        int inputCount = device.alarmOutputCount > 16 ? 16 : device.alarmOutputCount;
        if (!alarmInputMode) {
            if (!rebuild) {
                return;
            }
            int[] alarmIcons = {
                    R.drawable.play_control_alarm_1, R.drawable.play_control_alarm_2, R.drawable.play_control_alarm_3,
                    R.drawable.play_control_alarm_4, R.drawable.play_control_alarm_5, R.drawable.play_control_alarm_6,
                    R.drawable.play_control_alarm_7, R.drawable.play_control_alarm_8, R.drawable.play_control_alarm_9,
                    R.drawable.play_control_alarm_10, R.drawable.play_control_alarm_11, R.drawable.play_control_alarm_12,
                    R.drawable.play_control_alarm_13, R.drawable.play_control_alarm_14, R.drawable.play_control_alarm_15,
                    R.drawable.play_control_alarm_16
            };
            alarmInputMode = true;
            alarmOutputMode = false;
            selectedPtzButton = -1;
            divideButtonLayer.removeAllViews();
            ptzFunctionLayer.removeAllViews();
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            for (int i = 0; i < inputCount; i++) {
                ImageButton button = (ImageButton) View.inflate(ctx, R.layout.item_control_imagebutton, null);
                button.setImageResource(alarmIcons[i]);
                button.setOnClickListener(alarmOutputClickListener);
                // Tags are 0-based output indexes; onAlarmOutputClick turns them into bit masks.
                button.setTag(i);
                divideButtonLayer.addView(button);
            }
        }
        for (int i = 0; i < inputCount; i++) {
            View child = divideButtonLayer.getChildAt(i);
            child.setSelected((device.alarmOutputMask & (1 << i)) != 0);
        }
    }

    /**
     * Same digit handling as onPresetSet but sends the call command 25.
     */
    private void onPresetCall(NumberPicker h, NumberPicker t, NumberPicker o, View view) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device != null && device.liveConnected) {
            int preset = ((h.getValue() % 3) * 100)
                    + (t.getValue() * 10)
                    + o.getValue() - 1;
            if (preset < 0) {
                return;
            }
            streamController.controlPtz(device, renderView.getCurrentChannel(), 25, preset);
        }
    }

    /**
     * true builds a button for each channel whose bit is set in abcChannelMask and selects the
     * current ABC channel. false returns to the divide buttons.
     */
    private void setAlarmOutputs(boolean show) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device == null || !device.liveConnected) {
            return;
        }
        if (show) {
            int[] alarmIcons = {
                R.drawable.play_control_alarm_1, R.drawable.play_control_alarm_2, R.drawable.play_control_alarm_3,
                R.drawable.play_control_alarm_4, R.drawable.play_control_alarm_5, R.drawable.play_control_alarm_6,
                R.drawable.play_control_alarm_7, R.drawable.play_control_alarm_8, R.drawable.play_control_alarm_9,
                R.drawable.play_control_alarm_10, R.drawable.play_control_alarm_11, R.drawable.play_control_alarm_12,
                R.drawable.play_control_alarm_13, R.drawable.play_control_alarm_14, R.drawable.play_control_alarm_15,
                R.drawable.play_control_alarm_16, R.drawable.play_control_alarm_17, R.drawable.play_control_alarm_18,
                R.drawable.play_control_alarm_19, R.drawable.play_control_alarm_20, R.drawable.play_control_alarm_21,
                R.drawable.play_control_alarm_22, R.drawable.play_control_alarm_23, R.drawable.play_control_alarm_24,
                R.drawable.play_control_alarm_25, R.drawable.play_control_alarm_26, R.drawable.play_control_alarm_27,
                R.drawable.play_control_alarm_28, R.drawable.play_control_alarm_29, R.drawable.play_control_alarm_30,
                R.drawable.play_control_alarm_31, R.drawable.play_control_alarm_32
            };
            alarmInputMode = false;
            alarmOutputMode = true;
            selectedPtzButton = -1;
            divideButtonLayer.removeAllViews();
            ptzFunctionLayer.removeAllViews();
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            // The buttons stay disabled for 900 ms after an ABC switch, as in onAudioClick.
            boolean enabled = System.currentTimeMillis() - lastAudioSwitchTime + 100L > 1000L;
            for (int i = 0; i < device.getChannelCount(); i++) {
                if ((device.abcChannelMask & (1 << i)) != 0) {
                    ImageButton button = (ImageButton) View.inflate(ctx, R.layout.item_control_imagebutton, null);
                    // The icon follows the channel index, so channel 4 shows the fifth icon; the
                    // array has 32 entries for the 32 bits of the mask.
                    button.setImageResource(alarmIcons[i]);
                    button.setOnClickListener(audioChannelClickListener);
                    button.setEnabled(enabled);
                    button.setTag(i);
                    divideButtonLayer.addView(button);
                }
            }
            // The current ABC channel is found by comparing each button's tag with abcChannel.
            for (int i = 0; i < divideButtonLayer.getChildCount(); i++) {
                View child = divideButtonLayer.getChildAt(i);
                child.setSelected(((Integer) child.getTag()).intValue() == device.abcChannel);
            }
            return;
        }
        resetDivideLayer();
    }

    /**
     * While the slider is pressed the scroll view may not take the touch; the event is then passed
     * to the slider itself.
     */
    private boolean onSpeedTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                divideScrollView.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                divideScrollView.requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        return view.onTouchEvent(event);
    }

    /**
     * Refreshes the selected state of every bar button from the device and render state and
     * enables them with the given flag, then mirrors the states to the overlay. Talk is also held
     * off after a recent toggle: 2 s after lastTalkTime gives 2100, not above 3000, so it stays
     * disabled.
     */
    private void updateButtonStates(boolean enabled) {
        ConnectionConfig device = PlaylistStore.getCurrent();
        ptzButton.setSelected(renderView.isPtzMode());
        ptzButton.setEnabled(enabled);
        captureButton.setEnabled(enabled);
        recordButton.setSelected(recordPath != null);
        recordButton.setEnabled(enabled);
        alarmButton.setSelected(device != null && device.alarmOutputMask != 0);
        alarmButton.setEnabled(enabled);
        stretchButton.setSelected(renderView.getScaleType() == 3);
        stretchButton.setEnabled(enabled);
        boolean talkAllowed = System.currentTimeMillis() - lastTalkTime + 100L > 3000L;
        talkButton.setSelected(talking);
        talkButton.setEnabled(enabled && talkAllowed);
        if (abcButton != null) {
            abcButton.setSelected(device != null && device.isChannelBitSet());
            abcButton.setEnabled(canTalk(enabled));
        }
        speakerButton.setSelected(device != null && device.audioChannel > -1);
        speakerButton.setEnabled(enabled);
        if (panicButton != null) {
            panicButton.setSelected(device != null && device.panicRecording);
            panicButton.setEnabled(enabled);
        }
        iframeButton.setSelected(device != null && device.iframeOnly);
        iframeButton.setEnabled(enabled);
        posButton.setSelected(renderView.markersEnabled);
        posButton.setEnabled(enabled);
        osdButton.setSelected(renderView.overlayEnabled);
        osdButton.setEnabled(enabled);
        calendarButton.setEnabled(enabled);
        refreshControlSelection();
    }

    /**
     * Main-thread dispatcher for the codes posted by this class; after the fragment is marked
     * destroyed every message is dropped.
     */
    @Override
    protected void onMainMessage(Message msg) {
        if (destroyed) {
            return;
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        switch (msg.what) {
            // End of the talk cooldown set in setTalking; the buttons are enabled only with a live
            // session.
            case MSG_TALK_ENABLE:
                if (device != null) {
                    updateButtonStates(device.liveConnected);
                }
                break;
            case MSG_AUDIO_CHANNEL_ENABLE:
                if (alarmOutputMode && device != null && device.abcChannelMask != 0) {
                    setAlarmOutputs(true);
                }
                break;
            case MSG_CAPTURE:
                handleCaptureResult(msg);
                break;
            case MSG_RECORD:
                handleRecordResult(msg);
                break;
            // Posted 200 ms after initViews. It connects the current device for the selected mode,
            // or shows a no-device alert, and then allows reconnects from onEvent and onResume.
            case MSG_START_LIVE:
                if (device != null) {
                    if (LogConfig.verbose) {
                        Log.v(TAG, "Show current DVR live");
                    }
                    reconnectCount = 0;
                    boolean playback = selectedDateTime != null;
                    startStreams(device, !playback, playback);
                } else {
                    if (LogConfig.verbose) {
                        Log.e(TAG, "No selected device");
                    }
                    if (errorDialog != null) {
                        errorDialog.dismiss();
                    }
                    errorDialog = showAlert(Localizer.translate("l10n_info"), Localizer.translate("l10n_no_device"));
                }
                waitingForReconnect = true;
                break;
            case MSG_AUTO_HIDE:
                if (!lockCheckBox.isSelected()) {
                    setControlsOpen(false);
                }
                break;
            case MSG_FADE_BOTTOM:
                fadeBottomLayer(false);
                break;
            case MSG_HIDE_TOAST:
                showStatusText(null);
                break;
            case MSG_LOAD_SEARCH:
                streamController.loadSearchDataInfo(device);
                break;
            case MSG_INVALIDATE_TIMELINE:
                timelineView.invalidate();
                break;
            // Posted by onEvent after a network change; unlike MSG_RETRY_CONNECT it does not use
            // up a retry.
            case MSG_RECONNECT: {
                boolean playback = selectedDateTime != null;
                startStreams(device, !playback, playback);
                break;
            }
            // Each retry uses one attempt: onConnected sets 5, so after a connection drops up to
            // five retries follow, 500 ms apart.
            case MSG_RETRY_CONNECT: {
                reconnectCount--;
                boolean playback = selectedDateTime != null;
                startStreams(device, !playback, playback);
                break;
            }
            case MSG_OPEN_CALENDAR:
                startPlayback();
                break;
            // Posted from onPause with a 20 s delay and from frame callbacks for devices that are
            // not current; the device is disconnected only if it has nothing active.
            case MSG_DISCONNECT_DEVICE:
                try {
                    ConnectionConfig target = (ConnectionConfig) msg.obj;
                    if (target != null && !target.isAnyActive()) {
                        reconnectCount = 0;
                        streamController.disconnectDevice(target);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to events only after the first connect attempt. Any event other than 54799 hides the
     * disconnect layer and reconnects after 1 s.
     */
    @Override
    public void onEvent(int event) {
        if (!waitingForReconnect) {
            return;
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        // 54799: connection to the device has to be dropped
        if (event == 54799) {
            clearChannels();
            streamController.disconnectDevice(device);
        } else {
            hideDisconnectLayer();
            Message msg = Message.obtain();
            msg.what = MSG_RECONNECT;
            msg.obj = device;
            mainHandler.sendMessageDelayed(msg, 1000L);
        }
    }

    /**
     * Continues the action that asked for a permission: storage starts recording or a capture
     * depending on recordPending, and microphone starts talking. A denial is only logged.
     */
    @Override
    public void onResult(String permissionName, boolean granted) {
        if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permissionName)) {
            if (granted) {
                if (recordPending) {
                    startRecording();
                } else {
                    captureProgressText.setText(Localizer.translate("l10n_save_capture_file"));
                    captureProgressLayer.setVisibility(View.VISIBLE);
                    sendWorkerMessageArgs(MSG_CAPTURE, 0, 0, renderView.getVisibleChannels());
                }
            } else {
                Log.w(TAG, "Write external storage permission denied");
            }
        }
        if ("android.permission.RECORD_AUDIO".equals(permissionName)) {
            if (granted) {
                setTalking(true);
            } else {
                Log.w(TAG, "Record audio permission denied");
            }
        }
    }

    /**
     * Leaving while recording is put off: the target is kept in owner, recording stops, and false
     * keeps the screen; handleRecordResult opens the target once saving ends. Otherwise the
     * fragment is marked destroyed and the controller gets the token change time and starts its
     * background processing again.
     */
    @Override
    public boolean detachChild(BaseFragment child) {
        if (playbackLoader != null) {
            playbackLoader.dismiss(getActivity());
        }
        if (recordPath != null) {
            exitPending = true;
            owner = child;
            stopRecording();
            return false;
        }
        destroyed = true;
        Context ctx = getContext();
        if (ctx != null) {
            long tokenChangedTime = SettingsPrefs.getSettings(ctx).getLong("fcmTokenChangedTime", 0L);
            DraConnectionManager controller = streamController;
            if (controller != null) {
                controller.setTokenUpdateTime(tokenChangedTime);
                streamController.startBackgroundProcess();
            }
        }
        return true;
    }

    /**
     * Applies orientation: landscape hides the title bar and shows the upper layer, and a
     * GridPanHandler layout becomes the default multi view for the channel count; portrait shows
     * the title bar and hides the upper layer. The overlay closes and the bottom layer is shown
     * again.
     */
    @Override
    protected void onLayoutReady() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setTitleBarVisible(false);
            upperControlLayer.setVisibility(View.VISIBLE);
            UiCompat.setFullScreen(getActivity(), false);
            if (renderView.getRenderModule() instanceof GridPanHandler) {
                switchToMultiView(RenderModule.modeForChannelCount(renderView.getChannelCount()));
                restartStreamView();
            }
        } else {
            setTitleBarVisible(true);
            upperControlLayer.setVisibility(View.INVISIBLE);
            UiCompat.setFullScreen(getActivity(), true);
        }
        overlayButton.collapse();
        fadeBottomLayer(true);
    }

    /**
     * NumberPicker draws its neighbouring values with a private Paint, reached here by reflection,
     * while the EditText shows the selected value; both get the colour. Errors are printed and
     * leave that picker's colours as they were.
     */
    void tintPickerText(NumberPicker picker, int color) {
        int childCount = picker.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = (Paint) selectorWheelPaintField.get(picker);
                    if (paint != null) {
                        paint.setColor(color);
                    }
                    ((EditText) child).setTextColor(color);
                    picker.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 54959: storage folder picker result
        if (requestCode == 54959) {
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            if (PlaylistStore.getThumbnailCache(ctx).handleFolderResult(ctx, requestCode, resultCode, data)) {
                if (recordPending) {
                    startRecording();
                } else {
                    captureProgressText.setText(Localizer.translate("l10n_save_capture_file"));
                    captureProgressLayer.setVisibility(View.VISIBLE);
                    sendWorkerMessageArgs(MSG_CAPTURE, 0, 0, renderView.getVisibleChannels());
                }
            } else {
                DisplayGlobals.showToast(ctx, Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                Log.w(TAG, "Write external storage permission denied");
            }
        }
    }

    /**
     * Runs the slow saving work off the main thread; each handler reports back through the
     * matching main message.
     */
    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_CAPTURE:
                captureFrames(msg);
                break;
            case MSG_RECORD:
                saveRecordedThumbnails(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the typed credentials, marks the device unused and disconnects it, closes the
     * calendar and unregisters both listeners.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device != null) {
            device.loginUser = null;
            device.loginPassword = null;
            device.inUse = false;
            reconnectCount = 0;
            if (streamController != null) {
                streamController.disconnectDevice(device);
            }
        }
        if (playbackLoader != null) {
            playbackLoader.dismiss(getActivity());
        }
        DraConnectionManager controller = streamController;
        if (controller != null) {
            controller.removeCallback(connectionListener);
            Dra2JniLib.resetStreamListener(streamListener);
        }
    }

    /**
     * Closes one thing per call, in order: calendar picker, overlay menu, PTZ mode, then
     * recording, marking the exit pending. These match the conditions in shouldInterceptBack.
     */
    @Override
    public void onRefresh() {
        if (playbackLoader != null) {
            playbackLoader.dismiss(getActivity());
        } else if (overlayButton.getVisibility() == View.VISIBLE) {
            overlayButton.collapse();
        } else if (renderView.isPtzMode()) {
            setPtzMode(false);
        } else if (recordPath != null) {
            exitPending = true;
            stopRecording();
        }
    }

    /**
     * Only for an active fragment: saves the timeline position, stops recording and dialogs, turns
     * audio off and schedules a disconnect in 20 s, which onResume cancels when the screen comes
     * back in time.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!active) {
            return;
        }
        renderView.onPause();
        if (selectedDateTime != null) {
            timelineView.getTimeFields(selectedDateTime);
        }
        if (recordPath != null) {
            stopRecording();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device != null) {
            if (device.audioChannel > -1) {
                setDivideChannel(-1);
            }
            Message msg = Message.obtain();
            msg.what = MSG_DISCONNECT_DEVICE;
            msg.obj = device;
            mainHandler.sendMessageDelayed(msg, 20000L);
        }
        if (streamController != null) {
            setPtzMode(false);
            setTalking(false);
        }
    }

    /**
     * Cancels the delayed disconnect from onPause. After the first connect attempt, with a
     * network, it reconnects the session the current mode needs; otherwise the connecting layer is
     * hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!active) {
            return;
        }
        renderView.onResume();
        if (controlsOpen) {
            timelineView.invalidate();
        }
        mainHandler.removeMessages(MSG_DISCONNECT_DEVICE);
        if (waitingForReconnect && checkNetwork()) {
            reconnectCount = 0;
            ConnectionConfig device = PlaylistStore.getCurrent();
            boolean playback = selectedDateTime != null;
            startStreams(device, !playback, playback);
        } else {
            connectionProgressLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the views in dependency order (renderView before the divide strip, buttons before the
     * overlay and bottom layers), then reads the start arguments. A push message selects its
     * device, channel and event time; a playback flag uses the given date or today; anything else
     * starts live with the timeline hidden. Listeners are registered before MSG_START_LIVE starts
     * connecting.
     */
    @Override
    protected void initViews(ViewGroup layer) {
        initHandlers(true);
        bindRenderView(layer);
        bindTimeline(layer);
        bindDivideLayer(layer);
        bindControlButtons(layer);
        setChannelNamesLayer(layer);
        bindPlaybackButtons(layer);
        bindOverlayMenu(layer);
        bindBottomLayers(layer);
        applyLocalizedTexts(layer);
        refreshControlSelection();
        scheduleAutoHide();
        Bundle extras = getArguments();
        if (extras != null) {
            boolean playback = extras.getBoolean("isPlayback");
            PushMessage message = new PushMessage();
            if (message.parseBundle(extras)) {
                ConnectionConfig device = PlaylistStore.findByPath(message.deviceId);
                // A push for an unknown device leaves the screen at once.
                if (device == null) {
                    showToast(Localizer.translate("l10n_device_not_found"), Toast.LENGTH_SHORT);
                    goBack();
                    return;
                }
                PlaylistStore.setCurrent(device);
                pendingChannel = message.channel;
                String eventTime = message.eventTime;
                if (eventTime != null) {
                    int[] fields = DsConverter.toDateFields(false, DsConverter.parseDateTime(false, eventTime, 47650));
                    selectedDateTime = fields;
                    // The event time becomes the playback position, so the connection opens in
                    // playback at the event.
                    timelineView.setTime(fields[3], fields[4], fields[5]);
                } else {
                    selectedDateTime = null;
                }
                updateDateLabel();
            } else if (playback) {
                selectedDateTime = extras.getIntArray("dateTime");
                if (selectedDateTime == null) {
                    selectedDateTime = DsConverter.toDateFields(false, System.currentTimeMillis());
                    // Without a date, playback starts on today's date and the calendar opens once
                    // connected, through resumeLiveOnConnect.
                    resumeLiveOnConnect = true;
                }
                timelineView.setTime(selectedDateTime[3], selectedDateTime[4], selectedDateTime[5]);
            } else {
                timelineControlLayer.setVisibility(View.GONE);
                timelineView.setVisibility(View.GONE);
                setControlsOpen(controlsOpen);
            }
        } else {
            timelineControlLayer.setVisibility(View.GONE);
            timelineView.setVisibility(View.GONE);
            setControlsOpen(controlsOpen);
        }
        connectionListener = new ConnectionListener();
        streamController = DraConnectionManager.getInstance(getContext());
        streamController.setCallback(connectionListener);
        // Background processing pauses while this screen uses the controller; detachChild starts
        // it again.
        streamController.stopBackgroundProcess();
        streamListener = new PlayerStreamListener();
        Dra2JniLib.setStreamListener(streamListener);
        ConnectionConfig device = PlaylistStore.getCurrent();
        if (device != null) {
            device.inUse = true;
            if (!device.detailsLoaded) {
                DeviceDatabase2.fillDeviceDetails(device);
            }
        }
        mainHandler.sendEmptyMessageDelayed(MSG_START_LIVE, 200L);
    }

    /**
     * Back is kept here while onRefresh still has something to close or a recording to save.
     */
    @Override
    public boolean shouldInterceptBack() {
        return playbackLoader != null || overlayButton.getVisibility() == View.VISIBLE
                || renderView.isPtzMode() || recordPath != null;
    }

    /**
     * Turns the selected function and a direction into a command: zoom 4 or 5, focus 6 or 7, iris
     * 8 or 9. Any other selection gives 100, the code sent to end movement.
     */
    private int mapPtzCommand(int button, int direction) {
        switch (button) {
            case 13:
                return direction > 0 ? 4 : 5;
            case 14:
                return direction > 0 ? 6 : 7;
            case 15:
                return direction > 0 ? 8 : 9;
            default:
                return 100;
        }
    }

    @Override
    public int getMenuType() {
        return 2;
    }

    @Override
    public int getDefaultMode() {
        return 13;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_play;
    }

    /**
     * Overlay buttons use the same tags as the bar, so both menus share handleControlAction. The
     * hide timers stop while the overlay is expanded.
     */
    private class OverlayMenuListener implements OverlayButton.OverlayListener {
        @Override
        public void onButtonClick(View view) {
            Integer action = (Integer) view.getTag();
            if (action != null) {
                handleControlAction(action);
            }
        }

        @Override
        public void onOverlayStateChanged(boolean expanded) {
            if (expanded) {
                mainHandler.removeMessages(MSG_AUTO_HIDE);
                mainHandler.removeMessages(MSG_FADE_BOTTOM);
            } else {
                scheduleAutoHide();
            }
        }
    }

    /**
     * Receives connection events from DraConnectionManager. Most callbacks first compare the
     * device with the current one by deviceUuid and ignore others, since the controller is shared.
     */
    private class ConnectionListener implements DeviceCallback {
        private void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * "Never" turns off the relay warning for this device and saves that choice.
         */
        private void disableRelayWarning(ConnectionConfig device, DialogInterface dialog, int which) {
            device.showRelayWarning = false;
            DeviceDatabase2.saveDevice(device, true);
            dialog.dismiss();
        }

        @Override
        public void onDeviceChanged(ConnectionConfig device) {
            DeviceDatabase2.saveDevice(device, false);
        }

        /**
         * Completes a connection: restores the stored layout and strip, then either opens the
         * calendar (resumeLiveOnConnect) or resumes the streams, and checks ABC and push state. It
         * also serves partial connections from onConnectError and onConnectionClosed.
         */
        @Override
        public void onConnected(ConnectionConfig device) {
            if (LogConfig.verbose) {
                Log.i(TAG, "[CONN - VIEW] " + device.name + " device connected");
            }
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Connected] Device not matched, ignore");
                }
                return;
            }
            connectionProgressLayer.setVisibility(View.GONE);
            // A successful connection grants five automatic retries for later drops.
            reconnectCount = 5;
            DeviceDatabase2.saveConnectInfo(device);
            // A stored 0 means no layout yet, so the default for the channel count is used.
            if (device.lastDivideMode == 0) {
                device.lastDivideMode = RenderModule.modeForChannelCount(device.getChannelCount());
            }
            // lastDivideMode holds the stored display mode. 1 zooms one channel.
            // Above 1 is a multi-channel layout of that mode. Below 1 is negated and passed to
            // switchToSingleView. A stored 0 was replaced just above by the default for the
            // channel count.
            int divideMode = device.lastDivideMode;
            if (divideMode == 1) {
                showChannel(renderView.getCurrentChannel(), true);
            } else if (divideMode > 1) {
                switchToMultiView(divideMode);
            } else {
                switchToSingleView(-divideMode);
            }
            resetDivideLayer();
            if (resumeLiveOnConnect) {
                resumeLiveOnConnect = false;
                // The calendar opens instead of resuming, because this connection was made to pick
                // a playback day.
                sendMainMessage(MSG_OPEN_CALENDAR);
                return;
            }
            // Playback loads the search data 1 s later through MSG_LOAD_SEARCH, replacing any load
            // already queued.
            if (selectedDateTime != null) {
                mainHandler.removeMessages(MSG_LOAD_SEARCH);
                mainHandler.sendEmptyMessageDelayed(MSG_LOAD_SEARCH, 1000L);
            }
            // Rebuilds the bar for the current mode now that the device is connected.
            setViewMode(viewMode);
            updateButtonStates(true);
            resumeStreams();
            // The relay warning shows once per pending flag. "Never" clears showRelayWarning and
            // saves the device.
            if (relayWarningPending && device.showRelayWarning && device.isRelayType()) {
                relayWarningPending = false;
                errorDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(Localizer.translate("l10n_info"))
                        .setMessage(Localizer.translate("l10n_warning_relay"))
                        .setPositiveButton(Localizer.translate("l10n_okay"), (dialog, which) -> dismissDialog(dialog, which))
                        .setNegativeButton(Localizer.translate("l10n_never"), (dialog, which) -> disableRelayWarning(device, dialog, which))
                        .show();
            }
            if (LogConfig.verbose) {
                titleText.setText(device.getConnectMethodName());
            }
            // A negative abcSupport is not yet known and is queried; a positive value fetches the
            // current ABC channel.
            if (device.abcSupport < 0) {
                streamController.getAbcSupport(device);
            } else if (device.abcSupport > 0) {
                streamController.getAbcChannel(device);
            }
            // Devices never checked (0) or without pushSupported are asked about push support
            // again. Supported devices re-register the token only if tokenRegisterTime is more than
            // 60 s old.
            long lastConnect = device.tokenRegisterTime;
            if (lastConnect == 0L || !device.pushSupported) {
                streamController.checkPushSupport(device);
            } else if (lastConnect < System.currentTimeMillis() - 60000L) {
                streamController.registerPushToken(device, PlaylistStore.getCurrentToken(), PlaylistStore.getPreviousToken());
            }
        }

        /**
         * A device that still has a live or playback session is treated as connected. Otherwise
         * the channels, talking and PTZ are reset, the disconnect layer is shown, and a retry
         * follows if attempts remain.
         */
        @Override
        public void onConnectError(ConnectionConfig device, int reason) {
            if (LogConfig.verbose) {
                Log.i(TAG, "[CONN - VIEW] " + device.name + " device disconnected by error: " + reason);
            }
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Disconnect by error] Device not matched, ignore");
                }
                return;
            }
            if (device.liveConnected || device.playConnected) {
                Log.w(TAG, "[CONN - VIEW] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onConnected(device);
                return;
            }
            renderView.resetAllChannels();
            stopAllMedia();
            connectionProgressLayer.setVisibility(View.GONE);
            clearChannels();
            if (reconnectCount > 0) {
                mainHandler.sendEmptyMessageDelayed(MSG_RETRY_CONNECT, 500L);
            }
        }

        /**
         * Like onConnectError, but offline only hides the connecting layer, and a device with
         * activity left keeps its screen.
         */
        @Override
        public void onConnectionClosed(ConnectionConfig device) {
            if (LogConfig.verbose) {
                Log.i(TAG, "[CONN - VIEW] " + device.name + " device disconnected");
            }
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Disconnected] Device not matched, ignore");
                }
                return;
            }
            if (device.liveConnected || device.playConnected) {
                Log.w(TAG, "[CONN - VIEW] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onConnected(device);
                return;
            }
            if (!checkNetwork()) {
                connectionProgressLayer.setVisibility(View.GONE);
                return;
            }
            if (device.isAnyActive()) {
                return;
            }
            clearChannels();
            connectionProgressLayer.setVisibility(View.GONE);
            if (reconnectCount > 0) {
                mainHandler.sendEmptyMessageDelayed(MSG_RETRY_CONNECT, 500L);
            }
        }

        /**
         * Tears down the screen state for the current device: strip, recording, channels,
         * timeline, PTZ, talking and alarm state, with the buttons disabled.
         */
        @Override
        public void onDisconnecting(ConnectionConfig device) {
            if (LogConfig.verbose) {
                Log.i(TAG, "[CONN - VIEW] " + device.name + " device disconnecting");
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Disconnecting] Device not matched, ignore");
                }
                return;
            }
            resetDivideLayer();
            if (recordPath != null) {
                stopRecording();
            }
            renderView.setChannelCount(0);
            timelineView.setChannelCount(0);
            timelineView.reset();
            timelineView.invalidate();
            if (renderView.isPtzMode()) {
                setPtzMode(false);
            }
            if (talking) {
                setTalking(false);
            }
            alarmButton.setSelected(false);
            overlayButton.setButtonSelected(9, false);
            updateButtonStates(false);
        }

        /**
         * Rebuilds the ABC strip if it is open and refreshes the buttons; this callback does not
         * check which device it is for.
         */
        @Override
        public void onAbcUpdated(ConnectionConfig device) {
            setAlarmOutputs(alarmOutputMode && device.abcChannelMask != 0);
            updateButtonStates(true);
        }

        /**
         * Playback reached its end: the speed shows as paused, a toast says playback finished, and
         * a running recording stops.
         */
        @Override
        public void onDeviceReady(ConnectionConfig device) {
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[End of stream] Device not matched, ignore");
                }
                return;
            }
            playbackSpeed = 0.0f;
            refreshSpeedSelection();
            showToast(Localizer.translate("l10n_finish_to_play"), Toast.LENGTH_SHORT);
            if (recordPath != null) {
                stopRecording();
            }
        }

        /**
         * Stores whether the device supports push, using p2p when it does and relay when it does
         * not, and registers the token right away if supported.
         */
        @Override
        public void onPushSupportChecked(ConnectionConfig device, boolean isSupported) {
            if (LogConfig.verbose) {
                Log.i(TAG, "[CONN - VIEW] " + device.name + " supports push notification: " + isSupported);
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Push support] Device not matched, ignore");
                }
                return;
            }
            device.pushSupported = isSupported;
            // Any non-zero value, together with pushSupported true, lets onConnected skip
            // checkPushSupport. A value of 1 is also older than one minute, so when push is
            // supported the next connect registers the token again.
            device.tokenRegisterTime = 1L;
            device.relayEnabled = !isSupported;
            device.p2pEnabled = isSupported;
            DeviceDatabase2.saveDevice(device, false);
            if (isSupported) {
                streamController.registerPushToken(device, PlaylistStore.getCurrentToken(), PlaylistStore.getPreviousToken());
            }
        }

        /**
         * Shows the day's records and events per channel on the timeline and resumes streams, or
         * refreshes the calendar page while it is open. For today the data is reloaded every 10 s
         * through MSG_LOAD_SEARCH.
         */
        @Override
        public void onStreamStopped(ConnectionConfig device) {
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Search REI] Device not matched, ignore");
                }
                return;
            }
            connectionProgressLayer.setVisibility(View.GONE);
            updateButtonStates(true);
            if (playbackLoader != null) {
                playbackLoader.refreshCurrentPage();
            } else if (recordListDialog == null) {
                resumeStreams();
            }
            DayRecord[] records = streamController.getSearchReiTable(current);
            if (records == null) {
                return;
            }
            // Entry i of the table fills timeline row i.
            for (int i = 0; i < records.length; i++) {
                DayRecord dayRecord = records[i];
                timelineView.setRecords(i, dayRecord.getRecords());
                timelineView.setEvents(i, dayRecord.getEvents());
                timelineView.invalidate();
            }
            if (isToday()) {
                mainHandler.removeMessages(MSG_LOAD_SEARCH);
                mainHandler.sendEmptyMessageDelayed(MSG_LOAD_SEARCH, 10000L);
            }
        }

        /**
         * Shows POS text on a channel: live text only in live view, recorded text only in
         * playback. XML messages are ignored.
         */
        @Override
        public void onDeviceMessage(ConnectionConfig device, boolean realtime, int channel, String text) {
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[POS] Device not matched, ignore");
                }
                return;
            }
            if (text.startsWith("<?xml")) {
                return;
            }
            if (realtime && selectedDateTime == null) {
                renderView.setMarkerText(channel, text);
            } else if (!realtime && selectedDateTime != null) {
                renderView.setMarkerText(channel, text);
            }
        }

        /**
         * Stores the push registration answer. A new id differing from a stored one is reported as
         * a changed device; an empty id is stored as the text "null". Alerts show only with a live
         * session.
         */
        @Override
        public void onPushTokenRegistered(ConnectionConfig device, String deviceId, boolean success) {
            if (LogConfig.verbose) {
                Log.i(TAG, "[CONN - VIEW] " + device.name + " token set: " + deviceId + " (" + success + ")");
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Push token] Device not matched, ignore");
                }
                return;
            }
            boolean deviceChanged = false;
            if (deviceId != null && !deviceId.isEmpty()) {
                if (device.pushDeviceId != null && !device.pushDeviceId.isEmpty() && !device.pushDeviceId.equals(deviceId)) {
                    if (LogConfig.verbose) {
                        Log.i(TAG, "Device may changed");
                    }
                    deviceChanged = true;
                }
                device.pushDeviceId = deviceId;
                device.tokenRegisterTime = System.currentTimeMillis();
            } else {
                device.pushDeviceId = "null";
            }
            DeviceDatabase2.saveDevice(device, false);
            if (!device.liveConnected) {
                Log.v(TAG, "No live connection, ignore register device");
            } else if (!success) {
                showAlert(Localizer.translate("l10n_info"), Localizer.translate("l10n_register_token_failed"));
            } else if (deviceChanged) {
                showAlert(Localizer.translate("l10n_info"), Localizer.translateFormat("l10n_detect_device_changed", device.name));
            }
        }

        /**
         * Shows the connecting layer for the current device, resets speed and strip, restores its
         * POS setting and device name, and disables the buttons until the connection is up.
         */
        @Override
        public void onConnecting(ConnectionConfig device) {
            if (LogConfig.verbose) {
                Log.i(TAG, "[CONN - VIEW] " + device.name + " device connecting");
                Log.v(TAG, " - User addr: " + device.userDataAddr + " : " + device.userDataPort);
                Log.v(TAG, " - Magic IP : " + device.magicId);
                Log.v(TAG, " - Public IP: " + device.publicIp + " : " + device.publicPort);
                Log.v(TAG, " - Local IP : " + device.localIp + " : " + device.localPort);
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current != null && current.deviceUuid != null && current.deviceUuid.equals(device.deviceUuid)) {
                playbackSpeed = 1.0f;
                resetDivideLayer();
                refreshSpeedSelection();
                PlaylistStore.setCurrent(device);
                connectionProgressLayer.setVisibility(View.VISIBLE);
                renderView.markersEnabled = device.showPos;
                updateButtonStates(false);
                hideDisconnectLayer();
                controlText.setText(device.name);
                titleText.setText(device.name);
                return;
            }
            if (LogConfig.verbose) {
                Log.v(TAG, "[Connecting] Device not matched, ignore");
            }
        }

        /**
         * Schedules a retry while attempts remain. Otherwise, when online, the reason is shown,
         * the buttons are disabled, the channels cleared and the typed credentials dropped.
         * resumeLiveOnConnect is set from the mode so a later connect in playback reopens the
         * calendar.
         */
        @Override
        public void onConnectFailed(ConnectionConfig device) {
            if (LogConfig.verbose) {
                Log.i(TAG, "[CONN - VIEW] " + device.name + " device connect failed");
            }
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Connect failed] Device not matched, ignore");
                }
                return;
            }
            connectionProgressLayer.setVisibility(View.GONE);
            resumeLiveOnConnect = viewMode == 1;
            if (reconnectCount > 0) {
                mainHandler.sendEmptyMessageDelayed(MSG_RETRY_CONNECT, 500L);
                return;
            }
            if (NetworkStateReceiver.isOnline()) {
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }
                showConnectFailure(device);
            }
            updateButtonStates(false);
            clearChannels();
            device.loginUser = null;
            device.loginPassword = null;
        }

        /**
         * Resets every channel whose bit is set in the mask, so a mask of 0b10 resets channel 1
         * only.
         */
        @Override
        public void onAlarmEvent(ConnectionConfig device, int channelMask) {
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Video loss] Device not matched, ignore");
                }
                return;
            }
            for (int i = 0; i < renderView.getChannelCount(); i++) {
                if (((1 << i) & channelMask) != 0) {
                    renderView.resetChannel(i);
                }
            }
        }

        /**
         * The device needs credentials: the connecting layer closes, the buttons are disabled and
         * the login dialog opens.
         */
        @Override
        public void onLoginInfoMissing(ConnectionConfig device) {
            if (LogConfig.verbose) {
                Log.i(TAG, "[CONN - VIEW] " + device.name + " device has no connection info, requested");
            }
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Request connect info] Device not matched, ignore");
                }
                return;
            }
            connectionProgressLayer.setVisibility(View.GONE);
            updateButtonStates(false);
            showLoginDialog(device);
        }

        /**
         * The device reports panic recording on or off; the stored flag and the button follow.
         */
        @Override
        public void onRecordChanged(ConnectionConfig device, boolean enabled) {
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Panic] Device not matched, ignore");
                }
                return;
            }
            device.panicRecording = enabled;
            updateButtonStates(true);
        }

        /**
         * Alarm output state changed: the open alarm strip and the buttons are refreshed.
         */
        @Override
        public void onAlarmStatus(ConnectionConfig device) {
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Alarm] Device not matched, ignore");
                }
                return;
            }
            setAlarmInputs(false);
            updateButtonStates(true);
        }

        /**
         * Queues the worker MSG_RECORD that copies the recorded files, unless one is already
         * waiting or isCustom is set. A non-matching device is only logged and still queued.
         */
        @Override
        public void onAudioChanged(ConnectionConfig device, boolean isCustom) {
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if ((current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) && LogConfig.verbose) {
                Log.v(TAG, "[Record] Device not matched, but...");
            }
            if (!workerHandler.hasMessages(MSG_RECORD) && !isCustom) {
                sendWorkerMessage(MSG_RECORD, device);
            }
        }

        /**
         * Loads the record list for the selected day, or today in live view, on the page in
         * recordIndex.
         */
        @Override
        public void onStreamStarted(ConnectionConfig device) {
            if (destroyed) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (LogConfig.verbose) {
                    Log.v(TAG, "[Search DI] Device not matched, ignore");
                }
                return;
            }
            int[] dateFields = selectedDateTime;
            if (dateFields == null) {
                dateFields = DsConverter.toDateFields(false, System.currentTimeMillis());
            }
            streamController.loadSearchRecords(current, dateFields[0], dateFields[1], dateFields[2], recordIndex);
        }

        @Override
        public void onPushEventSettings(ConnectionConfig device, ConnectionInfo info) {}

        @Override
        public void onPushTokenResult(ConnectionConfig device, boolean active) {}
    }

    /**
     * Native frame callbacks. Frames from a device that is no longer current disconnect it through
     * MSG_DISCONNECT_DEVICE, unless it is already disconnecting.
     */
    private class PlayerStreamListener implements Dra2JniLib.StreamListener {
        @Override
        @SuppressLint("WrongThread")
        public void onLiveFrame(long handle, int year, int month, int day, int hour, int minute, int second,
                int frameType, int channel, int width, int height, boolean hasTimestamp) {
            ConnectionConfig device = PlaylistStore.findByLiveHandle(handle);
            if (device == null) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (!device.isLiveDisconnecting()) {
                    if (LogConfig.verbose) {
                        Log.i(TAG, "[Live AV] Device not matched, disconnect");
                    }
                    sendMainMessage(MSG_DISCONNECT_DEVICE, device);
                }
                return;
            }
            // The first frame after a connect is grabbed once into dvrImage and saved as the
            // device's picture. videoShown keeps later frames from repeating this.
            if (device.dvrImage == null || !device.videoShown) {
                device.videoShown = true;
                device.dvrImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Dra2JniLib.captureFrame(device.dvrImage, channel);
                if (device.deviceUuid != null && device.dvrImage != null) {
                    DeviceDatabase2.saveDvrImage(device.deviceUuid, device.dvrImage);
                }
            }
            // Live frames are drawn only in live view, so a live session left open during playback
            // does not overwrite the picture.
            if (viewMode != 0) {
                return;
            }
            // Frames arriving means the pending push channel no longer needs to be applied.
            pendingChannel = -2;
            renderView.setChannelSize(channel, width, height);
            renderView.setOverlayPosition(channel, hour, minute, second);
            renderView.refreshChannel(channel);
        }

        @Override
        @SuppressLint("WrongThread")
        public void onPlayFrame(long handle, int year, int month, int day, int hour, int minute, int second,
                int frameType, int channel, int width, int height, boolean hasTimestamp) {
            ConnectionConfig device = PlaylistStore.findByPlayHandle(handle);
            if (device == null) {
                return;
            }
            ConnectionConfig current = PlaylistStore.getCurrent();
            if (current == null || current.deviceUuid == null || !current.deviceUuid.equals(device.deviceUuid)) {
                if (!device.isPlaybackDisconnecting()) {
                    if (LogConfig.verbose) {
                        Log.i(TAG, "[Play AV] Device not matched, disconnect");
                    }
                    sendMainMessage(MSG_DISCONNECT_DEVICE, device);
                }
                return;
            }
            if (viewMode != 1) {
                return;
            }
            // Frames while paused are ignored, so the picture and timeline stay still.
            if (playbackSpeed == 0.0f) {
                return;
            }
            // Timestamped frames must match the selected day; when their time differs from
            // selectedDateTime the timeline moves to it and a redraw is posted to the main thread.
            if (hasTimestamp) {
                if (selectedDateTime == null) {
                    if (LogConfig.verbose) {
                        Log.w(TAG, "Invalid action. timestamp is null.");
                    }
                    return;
                }
                if (selectedDateTime[0] != year
                        || selectedDateTime[1] != month
                        || selectedDateTime[2] != day) {
                    if (LogConfig.verbose) {
                        Log.w(TAG, String.format(Locale.getDefault(),
                                "Invalid action. timestamp not matched: %04d-%02d-%02d vs %04d-%02d-%02d",
                                selectedDateTime[0], selectedDateTime[1], selectedDateTime[2],
                                year, month, day));
                    }
                    return;
                }
                if (selectedDateTime[3] != hour || selectedDateTime[4] != minute || selectedDateTime[5] != second) {
                    timelineView.updateTime(hour, minute, second);
                    sendMainMessage(MSG_INVALIDATE_TIMELINE);
                }
            }
            pendingChannel = -2;
            renderView.setChannelSize(channel, width, height);
            renderView.setOverlayPosition(channel, hour, minute, second);
            renderView.refreshChannel(channel);
        }
    }
}
