/*
 * Plays one device's live or recorded video in a full-screen activity and drives the device
 * through the DraConnectionManager singleton kept in draClient. onCreate builds the views and
 * posts HANDLE_CONNECT; connectDevice then asks the manager to connect, and
 * DeviceConnectionListener callbacks matched by device uuid restore the layout, load search data
 * and call startStreamForDevice, which starts the live or playback stream. DeviceStreamListener
 * feeds frame sizes and timestamps into renderView and timelineView. Much of the code hangs on
 * shared fields: playDateTime null means live and non-null means playback at that date and time,
 * playMode tells which control set is built, and a non-null recordDir means a local recording is
 * running. UI work runs through onMainMessage, while frame capture and saving of recorded files
 * run through onWorkerMessage.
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
import android.view.KeyEvent;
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
import activity.BaseActivity;
import activity.OrderedItemList;
import activity.StorageHelper;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderListener;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;

import app.connection.ConnectParams;
import app.connection.ConnectionConfig;
import app.connection.DayRecord;
import app.connection.ConnectionInfo;
import app.connection.PushMessage;

import app.render2.GridPanHandler;
import app.render2.HistoryRenderModule;
import app.render2.PtzController;
import app.render2.RenderModule;
import app.render2.ZoomPanHandler;

import app.listener.DeviceCallback;

import app.network.NetworkStateReceiver;

import app.render.SpriteState;

import app.settings.ControlOrderManager;

import androidx.documentfile.provider.DocumentFile;

import app.ui.BitmapUtils;
import app.ui.DisplayGlobals;
import app.ui.DsConverter;
import app.ui.FileUtils;
import app.ui.LogConfig;
import app.ui.SwipeTouchListener;
import app.ui.UiCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen that plays live or recorded video from a single external device.
 *
 * All device interaction goes through {@link DraConnectionManager}: the
 * activity registers a {@link DeviceCallback} to react to connection
 * state changes and a {@link Dra2JniLib.StreamListener} for decoded frames.
 */
public class ExternalView extends BaseActivity {

	private static final String TAG = "3R_Player";

	/* Handler message codes. */
	private static final int HANDLE_CAPTURE = 42832;
	/**
	 * HANDLE_RECORD and HANDLE_CAPTURE go both ways. On the worker handler they start saving
	 * files. On the main handler they carry either a progress array of path and count suffix, or a
	 * final message whose arg1 is the number of files saved.
	 */
	private static final int HANDLE_RECORD = 42833;
	private static final int HANDLE_TALK_DELAY = 33024;
	private static final int HANDLE_AUDIO_CHANNEL_DELAY = 34048;
	/**
	 * onMainMessage handles this code by passing NetworkStateReceiver.currentNetworkType to
	 * onConnectionEvent; the receiver registered in onCreate is handed mainHandler.
	 */
	private static final int HANDLE_NETWORK_CHANGED = 54784;
	/**
	 * Posted 200 ms after initViews. Its handler makes the first connection attempt and sets
	 * readyToShow, which enables onConnectionEvent and the reconnect in onResume.
	 */
	private static final int HANDLE_CONNECT = 58368;
	private static final int HANDLE_AUTOHIDE_MENU = 58369;
	private static final int HANDLE_AUTOHIDE_CTRL = 58370;
	private static final int HANDLE_AUTOHIDE_TOAST = 58371;
	private static final int HANDLE_SEARCH_DATA = 58372;
	private static final int HANDLE_INVALIDATE_TIMELINE = 58373;
	/**
	 * HANDLE_RECONNECT only reconnects. HANDLE_RETRY_CONNECT first uses up one of the retryCount
	 * attempts and then falls through to the same connectDevice call.
	 */
	private static final int HANDLE_RECONNECT = 58374;
	private static final int HANDLE_RETRY_CONNECT = 58375;
	private static final int HANDLE_PLAYBACK_SEARCH = 58380;
	/**
	 * Posted 20 s after onPause and removed again in onResume, so a short trip away keeps the
	 * connection. The frame listeners also post it for frames from a device that is not current.
	 */
	private static final int HANDLE_DISCONNECT_DEVICE = 58381;

	/**
	 * This is compared with NetworkStateReceiver.currentNetworkType in onConnectionEvent. Any other state leads
	 * to a reconnect.
	 */
	private static final int NETWORK_DISCONNECTED = 54799;
	/**
	 * onActivityResult only acts on results with this request code and hands them to the storage
	 * helper's handleFolderResult.
	 */
	private static final int REQUEST_FOLDER_ACCESS = 54959;

	/* Control actions, stored as the tag of each control button. */
	private static final int ACTION_CALENDAR = 1;
	private static final int ACTION_PTZ = 2;
	private static final int ACTION_SPEAKER = 3;
	private static final int ACTION_TALK = 4;
	private static final int ACTION_OSD = 5;
	private static final int ACTION_CAPTURE = 6;
	private static final int ACTION_RECORD = 7;
	private static final int ACTION_IFRAME = 8;
	private static final int ACTION_ALARM = 9;
	private static final int ACTION_PANIC = 10;
	private static final int ACTION_POS = 11;
	private static final int ACTION_RESET_SORT = 12;
	private static final int ACTION_PTZ_ZOOM = 13;
	private static final int ACTION_PTZ_FOCUS = 14;
	private static final int ACTION_PTZ_IRIS = 15;
	private static final int ACTION_PTZ_SPEED = 16;
	private static final int ACTION_PTZ_PRESET = 17;
	private static final int ACTION_PTZ_ONE_PUSH = 18;
	private static final int ACTION_PTZ_MENU = 19;
	private static final int ACTION_PTZ_RETURN = 20;
	private static final int ACTION_STRETCH = 22;
	private static final int ACTION_ABC = 23;

	/**
	 * The plus and minus PTZ panel sends these through controlPtz; getPtzCommand picks the pair
	 * for the open panel, and CMD_2D_STOP_2D_MOVE is sent when the finger is lifted.
	 */
	private static final byte CMD_2D_ZOOM_MAX = 4;
	private static final byte CMD_2D_ZOOM_MIN = 5;
	private static final byte CMD_2D_FOCUS_FAR = 6;
	private static final byte CMD_2D_FOCUS_NEAR = 7;
	private static final byte CMD_2D_IRIS_OPEN = 8;
	private static final byte CMD_2D_IRIS_CLOSE = 9;
	private static final byte CMD_2D_STOP_2D_MOVE = 100;

	/**
	 * 300 * 1024 * 1024 = 314,572,800 bytes; startRecording shows a warning and refuses to start
	 * when FileUtils reports less free storage than this.
	 */
	private static final long MINIMUM_CAPACITY = 300 * 1024 * 1024;

	private View.OnClickListener audioClickListener;
	/**
	 * Visible only in live mode; startPlayback hides it and startLiveStream shows it again.
	 */
	private ViewGroup functionLayer;
	/**
	 * Emptied and refilled by rebuildButtonLayer each time the mode or PTZ state changes, using
	 * the button objects below rather than new ones.
	 */
	private ViewGroup controlButtonLayer;
	/**
	 * These buttons are inflated once in initControlButtons and carry their ACTION_ id as the view
	 * tag, so one click handler can route every one of them.
	 */
	private Button ptzButton;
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
	private Button ptzZoomButton;
	private Button ptzFocusButton;
	private Button ptzIrisButton;
	private Button ptzSpeedButton;
	private Button ptzPresetButton;
	private Button ptzOnePushButton;
	private Button ptzMenuButton;
	private Button ptzReturnButton;
	/**
	 * Its selected state mirrors controlPanelOpen and is set in setControlPanelOpen.
	 */
	private ImageButton menuRaiseDownButton;
	/**
	 * Pin state, saved as playControlPin. scheduleAutoHide and setControlVisible read it to decide
	 * between sliding the panel closed and fading it out.
	 */
	private CheckBox lockCheckBox;
	/**
	 * Part of the bottom panel that stays on screen when the panel is closed; the closed
	 * translation is the panel height minus this height.
	 */
	private View bottomMenuHandle;
	/**
	 * Hint layer shown at full opacity when PTZ mode turns on, then faded to transparent over 2
	 * seconds.
	 */
	private View ptzControlLayer;

	/* overlay messages */
	private ViewGroup disconnectMessageLayer;
	private ViewGroup connectionProgressLayer;
	/**
	 * Shown by stopRecording and hidden by onRecordFinished once the final HANDLE_RECORD message
	 * arrives.
	 */
	private ViewGroup recordingProgressLayer;
	private ViewGroup captureProgressLayer;
	private TextView recordProgressText;
	private TextView captureProgressText;

	/**
	 * Pop-up menu of play-mode actions; setButtonSelected looks its buttons up by ACTION_ id, so
	 * its state must be kept in step with the control bar buttons.
	 */
	private OverlayButton overlayButton;
	private ImageButton moreButton;
	private ViewGroup upperControlLayer;
	private ImageButton fastRewindButton;
	private ViewGroup bottomControlLayer;
	private ImageButton rewindButton;
	private ViewGroup timelineControlLayer;
	private ImageButton pauseButton;
	private TextView toastText;
	private ImageButton playButton;
	private TextView controlText;
	private ImageButton fastForwardButton;
	private Button controlLiveButton;
	private RenderView renderView;
	private Button liveButton;
	private TimelineView timelineView;
	private Button calendarButton;
	private ViewGroup upperFunctionLayer;
	private ViewGroup playControlLayer;
	/**
	 * Swipe handler for the bottom panel; its maximum offset is updated by the render view's
	 * layout listener whenever the panel size changes.
	 */
	private SwipeTouchListener bottomPanelController;
	private View upperFunctionSplitLine;
	/**
	 * Horizontal scroll view around dividerButtonLayer. onSpeedTouch stops it from taking touches
	 * while the PTZ speed bar is dragged.
	 */
	private HorizontalScrollView scrollView;
	/**
	 * Holds one button set at a time: division buttons, alarm output buttons or audio back channel
	 * buttons, tracked by alarmPanelShown and audioBackChannelMode.
	 */
	private ViewGroup dividerButtonLayer;
	/**
	 * Holds the panel for the open PTZ function (preset, speed or plus/minus); cleared whenever
	 * the divider layer is rebuilt.
	 */
	private ViewGroup ptzFunctionLayer;
	private View.OnClickListener divideClickListener;
	private View.OnClickListener ptzModeClickListener;
	private View.OnClickListener alarmClickListener;

	/**
	 * Registered in onCreate with mainHandler and unregistered in onDestroy.
	 */
	private NetworkStateReceiver connectionManager = null;
	private ViewGroup titleBar = null;
	private Button panicButton = null;
	/**
	 * Record picker dialog; while it is open onStreamStopped does not restart the stream.
	 */
	private AlertDialog channelDialog = null;
	/**
	 * Single slot for alert and login dialogs; most callers dismiss the old one before replacing
	 * it, and onPause clears it.
	 */
	private AlertDialog alertDialog = null;
	private final AudioRecorder audioRecorder = new AudioRecorder();
	private DeviceConnectionListener deviceListener = null;
	private DeviceStreamListener streamListener = null;
	/**
	 * Assigned at the end of initViews. HANDLE_CONNECT is posted before this assignment but is
	 * delivered later on the main thread, by which time draClient is set.
	 */
	private DraConnectionManager draClient = null;
	/**
	 * Non-null while the calendar dialog is open. It blocks a second startPlaybackSearch, makes
	 * isAnyMenuShown true and changes what the back key and onStreamStopped do.
	 */
	private CalendarPickerDialog playbackSearcher = null;

	/**
	 * Connection attempts left. onConnected sets 5, manual connects reset it to 0, and each
	 * HANDLE_RETRY_CONNECT takes one; failure callbacks only schedule a retry while it is above 0.
	 */
	private int retryCount = 0;
	/**
	 * Channel to show full size when the stream starts, taken from the intent or push message; -1
	 * means none. Frame callbacks and double taps reset it to -1 so later restarts keep the user's
	 * layout.
	 */
	private int selectedIndex = -1;
	/**
	 * -1 before any stream starts, 0 for live and 1 for playback. It chooses the control set and
	 * makes each frame listener drop frames of the other mode.
	 */
	private int playMode = -1;
	/**
	 * Which of the ACTION_PTZ_* panels is open, or -1 for none; it also picks the command sent by
	 * the plus and minus buttons.
	 */
	private int ptzPanelType = -1;
	/**
	 * 1-based speed, stored per channel in ptzSpeeds.
	 */
	private int ptzSpeed = 1;
	/**
	 * Date and time fields as year, month, day, hour, minute and second in indexes 0 to 5. Null
	 * means live; most methods branch on this to pick live or playback calls.
	 */
	private int[] playDateTime = null;
	/**
	 * Zero-based record number used by the next loadSearchRecords call in onStreamStarted.
	 */
	private int recordIndex = 0;
	/**
	 * updateButtonStates enables the talk button only when now - lastSpeakTime + 100 > 3000, which
	 * means more than 2,900 ms have passed since the last talk change.
	 */
	private long lastSpeakTime = 0L;
	/**
	 * Same test with 1000: audio back channel buttons accept clicks, and are built enabled, only
	 * when more than 900 ms have passed since the last channel switch.
	 */
	private long lastChannelSwitchTime = 0L;
	/**
	 * Playback rate: 0 paused, 1 normal, positive values up to 32 fast forward and negative values
	 * down to -32 rewind. setSpeedButtonStates maps it to the transport buttons.
	 */
	private float playSpeed = 1.0f;
	/**
	 * Whether the control panels are slid in; saved as playControlOpen by setControlPanelOpen.
	 */
	private boolean controlPanelOpen = true;
	/**
	 * Chooses what continues after storage permission or folder access is granted: true starts
	 * recording, false saves a capture.
	 */
	private boolean recordAfterPermission = false;
	/**
	 * At most one of alarmPanelShown and audioBackChannelMode is true; both say which set of
	 * buttons dividerButtonLayer currently holds.
	 */
	private boolean alarmPanelShown = false;
	private boolean audioBackChannelMode = false;
	/**
	 * True after setMultiChannelLayout and false after switchToSplitView; switchToChannel(-1) uses
	 * it to return to the same kind of layout.
	 */
	private boolean multiChannelMode = true;
	private boolean audioTalking = false;
	/**
	 * When set, the next successful connect opens the calendar through HANDLE_PLAYBACK_SEARCH
	 * instead of starting a stream.
	 */
	private boolean pendingPlayShow = false;
	/**
	 * Set by the first stream start. Cancelling the calendar before that finishes the activity
	 * instead of resuming a stream.
	 */
	private boolean liveStarted = false;
	/**
	 * False until HANDLE_CONNECT has been handled; until then onConnectionEvent is ignored and
	 * onResume does not connect.
	 */
	private boolean readyToShow = false;
	private boolean relayWarningPending = false;
	/**
	 * Temporary folder of the running recording under the external cache directory, named by the
	 * start time in milliseconds. It stays set until onRecordFinished, so it also covers the time
	 * spent saving.
	 */
	private String recordDir = null;

	/**
	 * Connects info in the requested modes, first disconnecting the current device when its uuid
	 * differs. Offline, it only shows the toast and clears the channels. A mode already connected
	 * is not requested again; for example, asking for playback while playConnected is true makes
	 * no call.
	 */
	private void connectDevice( ConnectionConfig info, boolean isLiveMode, boolean isPlaybackMode) {
		if( !checkNetworkConnected()) {
			return;
		}

		hideDisconnectMessage();

		// Only a different device is disconnected; reconnecting the current device leaves its
		// sessions alone.
		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo != null
			&& info != null) {
			String uuid = currentInfo.deviceUuid;
			if( uuid != null
				&& !uuid.equals( info.deviceUuid)) {
				draClient.disconnectDevice( currentInfo);
			}
		}

		if( info == null) {
			return;
		}

		if( (isLiveMode && !info.liveConnected) || (isPlaybackMode && !info.playConnected)) {
			draClient.connectDevice( info, isLiveMode, isPlaybackMode);
		}
	}

	/**
	 * Seek to a position on the timeline.
	 *
	 * @param position position in total seconds
	 */
	private void seekPlaybackTime( int position) {
		// Without a play date the seek starts a new playback for today; with one, the running
		// session is moved to the new time.
		boolean isNewDate;
		if( playDateTime == null) {
			playDateTime = DsConverter.toDateFields( false, System.currentTimeMillis());
			isNewDate = true;
		} else {
			isNewDate = false;
		}

		// Splits the seconds into hour, minute and second. Example: 45296 gives hour 12, rest
		// 2096, minute 34 and second 56, so the toast reads 12:34:56.
		playDateTime[3] = position / 3600;
		int rest = position - playDateTime[3] * 3600;
		playDateTime[4] = rest / 60;
		playDateTime[5] = rest - playDateTime[4] * 60;

		showToast( String.format( Locale.getDefault(), "%02d:%02d:%02d", playDateTime[3], playDateTime[4], playDateTime[5]));
		renderView.clearPosMarkers();

		// startPlayback passes playSpeed to showPlayback, so resetting a paused speed to 1 here
		// only needs the local value and the button states.
		if( isNewDate) {
			if( playSpeed == 0.0f) {
				playSpeed = 1.0f;
				setSpeedButtonStates();
			}

			startPlayback( renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
		} else {
			ConnectionConfig info = PlaylistStore.getCurrent();
			draClient.setPlayPosition( info, playDateTime);

			timelineView.setTime( playDateTime[3], playDateTime[4], playDateTime[5]);
			timelineView.invalidate();

			// A paused session is resumed at normal speed after the seek, and the rate is sent to
			// the device because the stream keeps running.
			if( playSpeed == 0.0f) {
				playSpeed = 1.0f;
				draClient.setPlayRate( info, 1.0f);
				setSpeedButtonStates();
			}
		}
	}

	/**
	 * Restarts whichever stream matches the mode with renderView's current high and low channel
	 * flags; it is called after each layout change so the device sends the channels the new layout
	 * needs.
	 */
	private void startCurrentStream() {
		if( playDateTime == null) {
			startLiveStream( renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
		} else {
			startPlayback( renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
		}
	}

	/**
	 * Offline is reported with a toast, and clearChannels also shows the disconnect overlay.
	 */
	private boolean checkNetworkConnected() {
		if( NetworkStateReceiver.isOffline()) {
			DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_network_disconnected"), Toast.LENGTH_SHORT);
			clearChannels();

			return false;
		}

		return true;
	}

	/**
	 * Builds the candidate controls for the bar. The third argument, where given, is taken from
	 * the action's current state, such as recordDir != null for recording. PTZ mode wins over
	 * playMode; with no device, or playMode still -1, the list is empty.
	 */
	private List<ConnectParams> buildControlItems() {
		ArrayList<ConnectParams> res = new ArrayList<>();

		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null) {
			Log.v( TAG, "No device info");
		} else if( renderView.isPtzMode()) {
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_control"), ACTION_PTZ, renderView.isPtzMode()));
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_zoom"), ACTION_PTZ_ZOOM));
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_focus"), ACTION_PTZ_FOCUS));
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_iris"), ACTION_PTZ_IRIS));
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_speed"), ACTION_PTZ_SPEED));
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_preset"), ACTION_PTZ_PRESET));
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_one_push"), ACTION_PTZ_ONE_PUSH));
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_menu"), ACTION_PTZ_MENU));
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_return"), ACTION_PTZ_RETURN));
		} else if( playMode == 0) {
			res.add( new ConnectParams( Localizer.translate( "l10n_ptz_control"), ACTION_PTZ, renderView.isPtzMode()));
			res.add( new ConnectParams( Localizer.translate( "l10n_speaker"), ACTION_SPEAKER));
			res.add( new ConnectParams( Localizer.translate( "l10n_talk"), ACTION_TALK));
			res.add( new ConnectParams( Localizer.translate( "l10n_osd"), ACTION_OSD));
			res.add( new ConnectParams( Localizer.translate( "l10n_capture"), ACTION_CAPTURE));
			res.add( new ConnectParams( Localizer.translate( "l10n_record"), ACTION_RECORD, recordDir != null));
			res.add( new ConnectParams( Localizer.translate( "l10n_iframe"), ACTION_IFRAME, currentInfo.iframeOnly));
			res.add( new ConnectParams( Localizer.translate( "l10n_alarm"), ACTION_ALARM, currentInfo.alarmOutputMask != 0));
			res.add( new ConnectParams( Localizer.translate( "l10n_stretch"), ACTION_STRETCH, renderView.getScaleType() == 3));
			res.add( new ConnectParams( Localizer.translate( "l10n_panic"), ACTION_PANIC, currentInfo.panicRecording));
			res.add( new ConnectParams( Localizer.translate( "l10n_pos"), ACTION_POS, renderView.markersEnabled));
		} else if( playMode == 1) {
			res.add( new ConnectParams( Localizer.translate( "l10n_speaker"), ACTION_SPEAKER));
			res.add( new ConnectParams( Localizer.translate( "l10n_osd"), ACTION_OSD));
			res.add( new ConnectParams( Localizer.translate( "l10n_capture"), ACTION_CAPTURE));
			res.add( new ConnectParams( Localizer.translate( "l10n_stretch"), ACTION_STRETCH, renderView.getScaleType() == 3));
			res.add( new ConnectParams( Localizer.translate( "l10n_iframe"), ACTION_IFRAME, currentInfo.iframeOnly));
			res.add( new ConnectParams( Localizer.translate( "l10n_pos"), ACTION_POS, renderView.markersEnabled));
		}

		return res;
	}

	/**
	 * Shared dispatcher for the control bar, calendar button and overlay menu. Nothing runs unless
	 * the current device has a live or playback connection, and each handled action restarts the
	 * auto-hide timer.
	 */
	private void onControlAction( int pid) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| (!info.liveConnected && !info.playConnected)) {
			Log.v( TAG, "Device not connected");
			return;
		}

		switch( pid) {
		case ACTION_CALENDAR:
			startPlaybackSearch();
			break;

		case ACTION_PTZ:
			setPtzMode( !renderView.isPtzMode());
			break;

		case ACTION_SPEAKER:
			setSpeakerChannel( renderView.getCurrentChannel());
			break;

		// Talking starts only from onPermissionResult after RECORD_AUDIO is granted; stopping
		// needs no permission.
		case ACTION_TALK:
			if( !audioTalking) {
				requestAudioPermission();
			} else {
				setAudioTalk( false);
			}
			break;

		// Routed through performClick so the same OSD cycle and saved setting as a direct tap are
		// used.
		case ACTION_OSD:
			osdButton.performClick();
			break;

		case ACTION_CAPTURE:
			captureImage();
			break;

		case ACTION_RECORD:
			if( recordDir != null) {
				stopRecording();
			} else {
				startRecordingFlow();
			}
			break;

		case ACTION_IFRAME:
			setIframeEnabled( !info.iframeOnly);
			break;

		case ACTION_ALARM:
			// When alarmOutputCount is above 1, this action opens or closes the panel of per-alarm
			// buttons. Otherwise bit 1 alone is switched: on when no alarm bit is set, off when
			// any is.
			if( info.alarmOutputCount > 1) {
				if( alarmPanelShown) {
					clearSplitLayout();
				} else {
					setAlarmMode( true);
				}
			} else {
				draClient.setAlarm( info, 1, info.alarmOutputMask == 0);
			}
			break;

		case ACTION_PANIC:
			setPanicState( !info.panicRecording);
			break;

		case ACTION_POS:
			setPosEnabled( !renderView.markersEnabled);
			break;

		// The reset order is written back to the device settings straight away.
		case ACTION_RESET_SORT:
			renderView.resetChannelOrder();
			renderView.saveSortOrder( info);
			break;

		case ACTION_PTZ_ZOOM:
		case ACTION_PTZ_FOCUS:
		case ACTION_PTZ_IRIS:
		case ACTION_PTZ_SPEED:
		case ACTION_PTZ_PRESET:
			setPtzPanel( pid);
			break;

		case ACTION_PTZ_ONE_PUSH:
			draClient.controlPtz( info, renderView.getCurrentChannel(), 33, 1);
			break;

		case ACTION_PTZ_MENU:
			draClient.controlPtz( info, renderView.getCurrentChannel(), 29, 0);
			break;

		case ACTION_PTZ_RETURN:
			draClient.controlPtz( info, renderView.getCurrentChannel(), 31, 0);
			break;

		case ACTION_STRETCH:
			toggleStretch();
			break;

		case ACTION_ABC:
			setAudioBackChannelMode( !audioBackChannelMode);
			break;

		default:
			break;
		}

		scheduleAutoHide();
	}

	/**
	 * Main-thread end of saving a recording. A message carrying a result array is progress: the
	 * saved file is queued for a media scan and the text shows the count suffix. A message without
	 * one is the end, and its arg1 tells success or failure.
	 */
	private void onRecordFinished( Message message) {
		if( isDestroyed()) {
			return;
		}

		Object[] results;
		try {
			results = (Object[])message.obj;
		} catch( Exception ex) {
			ex.printStackTrace();
			results = null;
		}

		/* While saving, the results carry the saved file path and progress text. */
		if( results != null) {
			String path = (String)results[0];
			String saveMessage = Localizer.translate( "l10n_save_record_file") + results[1];
			refreshMediaFile( path);

			recordProgressText.setText( saveMessage);
			return;
		}

		// Undoes what startRecording set: the record buttons are deselected and the timeline takes
		// touches again.
		recordingProgressLayer.setVisibility( View.GONE);
		recordButton.setSelected( false);
		overlayButton.setButtonSelected( ACTION_RECORD, false);
		timelineView.interactive = true;

		if( message.arg1 > 0) {
			DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_succeed_to_record"), Toast.LENGTH_SHORT);
		} else {
			DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_failed_to_record"), Toast.LENGTH_SHORT);
		}

		// Clearing recordDir here, and not in stopRecording, keeps the recording state set until
		// every file has been handled.
		recordDir = null;

		if( isDestroyed()) {
			finish();
		}
	}

	/* Copies the recorded files to the storage and removes the temporary folder. */
	private void saveRecordedFiles() {
		// Runs on the worker thread. Each non-empty file is copied into an images folder named by
		// today's date, with the device name in brackets before the file name. One progress
		// message is posted per copied file, and a final message carries the count.
		Context context = getBaseContext();
		if( context == null
			|| recordDir == null) {
			return;
		}

		ConnectionConfig info = PlaylistStore.getCurrent();
		String deviceName = info != null ? "[" + info.name + "] " : "";

		int[] now = DsConverter.toDateFields( false, System.currentTimeMillis());
		String folder = "images/" + String.format( Locale.getDefault(), "%04d-%02d-%02d", now[0], now[1], now[2]);
		StorageHelper storage = PlaylistStore.getThumbnailCache( context);

		// A missing or unreadable folder gives no files, so only the cleanup and a final count of
		// 0 follow.
		File[] files = new File( recordDir).listFiles();
		int savedCount = 0;

		if( files != null) {
			int totalCount = files.length;

			for( File file : files) {
				if( !file.exists()
					|| file.length() <= 0) {
					continue;
				}

				String filename = FileUtils.sanitizeFileName( deviceName + BitmapUtils.getFileName( file.getAbsolutePath()));
				String path = folder + File.separator + filename;

				if( !storage.copyFileToStorage( context, file, path)) {
					continue;
				}

				savedCount++;
				// The suffix counts copied files against all files in the folder. For example, the
				// second of three gives " (2 / 3)"; a single file gives an empty suffix.
				sendMainMessage( HANDLE_RECORD, path, totalCount < 2 ? "" : " (" + savedCount + " / " + totalCount + ")");

				Bitmap thumbnail = BitmapUtils.getVideoFrame( file);
				if( thumbnail == null) {
					Log.w( TAG, "Failed to load thumbnail from file: " + folder);
					continue;
				}

				Bitmap videoThumbs = BitmapUtils.scaleBitmap( thumbnail, 480, 270, 17923);
				if( videoThumbs == null) {
					Log.w( TAG, "Failed to scale thumbnail");
					continue;
				}

				DeviceDatabase2.saveThumbnail( path, videoThumbs);
			}
		}

		// The temporary folder is deleted even when some copies failed, so those recordings are
		// not kept.
		FileUtils.deletePath( recordDir);
		sendMainMessageArgs( HANDLE_RECORD, savedCount, 0, null);
	}

	/**
	 * Restores the device, channel and date from intent extras.  Returns true
	 * when there are no extras at all.
	 */
	private boolean handleIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if( bundle == null) {
			return true;
		}

		boolean isPlaymode = bundle.getBoolean( "isPlayback");

		selectedIndex = bundle.getInt( "selectedIndex", -1);
		playDateTime = bundle.getIntArray( "dateTime");

		PushMessage message = new PushMessage();
		// Push-message extras take priority over the plain extras. Their device becomes current
		// and their channel and event time replace selectedIndex and playDateTime; if the device
		// is unknown the activity finishes.
		if( message.parseBundle( bundle)) {
			ConnectionConfig info = PlaylistStore.findByPath( message.deviceId);
			if( info == null) {
				DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_device_not_found"), Toast.LENGTH_SHORT);
				finish();

				return false;
			}

			PlaylistStore.setCurrent( info);

			selectedIndex = message.channel;

			if( message.eventTime != null) {
				playDateTime = DsConverter.toDateFields(
					false, DsConverter.parseDateTime( false, message.eventTime, 47650));
			} else {
				playDateTime = null;
			}
		} else if( isPlaymode) {
			pendingPlayShow = true;
		} else if( playDateTime == null) {
			timelineControlLayer.setVisibility( View.GONE);
			timelineView.setVisibility( View.GONE);

			setControlPanelOpen( controlPanelOpen);
		}

		// As in PlayerFragment: the timeline starts at the play time, since switchToChannel reads
		// the play time back from it.
		if( playDateTime != null) {
			timelineView.setTime( playDateTime[3], playDateTime[4], playDateTime[5]);
		}
		updateDateLabel();
		return false;
	}

	/**
	 * Applies the layout for the current orientation: portrait shows the
	 * title bar, landscape hides it and goes full screen.
	 */
	private void updateOrientationLayout() {
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleBar.setVisibility( View.GONE);
			upperControlLayer.setVisibility( View.VISIBLE);
			UiCompat.setFullScreen( this, false);

			// In landscape a split view is replaced by the multi-channel layout with the default
			// division for the channel count, and the stream is restarted to match.
			if( renderView.getRenderModule() instanceof GridPanHandler) {
				setMultiChannelLayout( RenderModule.modeForChannelCount( renderView.getChannelCount()));
				startCurrentStream();
			}
		} else {
			titleBar.setVisibility( View.VISIBLE);
			upperControlLayer.setVisibility( View.INVISIBLE);
			UiCompat.setFullScreen( this, true);
		}

		overlayButton.collapse();
		setControlVisible( true);
	}

	private void hideDisconnectMessage() {
		disconnectMessageLayer.setVisibility( View.GONE);
	}

	/**
	 * Moves the panels to their open or closed place at once, cancelling running animations;
	 * setControlPanelOpen is the animated version with the same targets.
	 */
	private void layoutControlPanels() {
		upperControlLayer.animate().cancel();
		bottomControlLayer.animate().cancel();

		if( controlPanelOpen) {
			// In live mode the open bottom panel is shifted down by the timeline height, which
			// keeps the timeline off screen.
			float height = playDateTime == null ? timelineControlLayer.getHeight() : 0.0f;

			upperControlLayer.setTranslationY( 0);
			bottomControlLayer.setTranslationY( height);
		} else {
			upperControlLayer.setTranslationY( -upperControlLayer.getHeight());
			// Example: a 300-pixel panel with a 40-pixel handle is moved down by 260, leaving only
			// the handle visible.
			bottomControlLayer.setTranslationY( bottomControlLayer.getHeight() - bottomMenuHandle.getHeight());
		}
	}

	/**
	 * Inflates each control button once from the shared layout, with its icon, translated label
	 * and ACTION_ tag; rebuildButtonLayer later decides which ones are attached.
	 */
	private void initControlButtons() {
		HorizontalScrollView controlScrollView = findViewById( R.id.scroll_view);
		// View scroll listeners exist from API 23, which is above LOLLIPOP_MR1; on older systems
		// scrolling does not restart the auto-hide timer.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			controlScrollView.setOnScrollChangeListener( this::onControlScrollChanged);
		}

		functionLayer = findViewById( R.id.function_layer);

		controlButtonLayer = findViewById( R.id.control_button_layer);
		controlButtonLayer.setOnTouchListener( this::onControlTouch);

		// One listener serves every tagged button; onControlClick reads the tag and calls
		// onControlAction.
		View.OnClickListener listener = this::onControlClick;

		controlText = findViewById( R.id.control_text);

		ptzButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		ptzButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_ptz, 0, 0);

		ptzButton.setText( Localizer.translate( "l10n_ptz_control"));
		ptzButton.setOnClickListener( listener);
		ptzButton.setTag( ACTION_PTZ);

		captureButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		captureButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_capture, 0, 0);

		captureButton.setText( Localizer.translate( "l10n_capture"));
		captureButton.setOnClickListener( listener);
		captureButton.setTag( ACTION_CAPTURE);

		recordButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		recordButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_record, 0, 0);

		recordButton.setText( Localizer.translate( "l10n_record"));
		recordButton.setOnClickListener( listener);
		recordButton.setTag( ACTION_RECORD);

		alarmButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		alarmButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_alert, 0, 0);

		alarmButton.setText( Localizer.translate( "l10n_alarm"));
		alarmButton.setOnClickListener( listener);
		alarmButton.setTag( ACTION_ALARM);

		talkButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		talkButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_talk, 0, 0);

		talkButton.setText( Localizer.translate( "l10n_talk"));
		talkButton.setOnClickListener( listener);
		talkButton.setTag( ACTION_TALK);

		abcButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		abcButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_abc, 0, 0);

		abcButton.setText( Localizer.translate( "l10n_abc"));
		abcButton.setOnClickListener( listener);
		abcButton.setTag( ACTION_ABC);

		speakerButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		speakerButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_speaker, 0, 0);

		speakerButton.setText( Localizer.translate( "l10n_speaker"));
		speakerButton.setOnClickListener( listener);
		speakerButton.setTag( ACTION_SPEAKER);

		panicButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		panicButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_panic, 0, 0);

		panicButton.setText( Localizer.translate( "l10n_panic"));
		panicButton.setOnClickListener( listener);
		panicButton.setTag( ACTION_PANIC);

		iframeButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		iframeButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_iframe, 0, 0);

		iframeButton.setText( Localizer.translate( "l10n_iframe"));
		iframeButton.setOnClickListener( listener);
		iframeButton.setTag( ACTION_IFRAME);

		stretchButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		stretchButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_scale, 0, 0);

		stretchButton.setText( Localizer.translate( "l10n_stretch"));
		stretchButton.setOnClickListener( listener);
		stretchButton.setTag( ACTION_STRETCH);

		posButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		posButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_pos, 0, 0);

		posButton.setText( Localizer.translate( "l10n_pos"));
		posButton.setOnClickListener( listener);
		posButton.setTag( ACTION_POS);

		osdButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		osdButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.play_control_osd, 0, 0);

		osdButton.setText( Localizer.translate( "l10n_osd"));
		osdButton.setOnClickListener( this::onOsdClick);

		// The calendar button comes from the layout but goes through the same tag dispatch, as
		// ACTION_CALENDAR.
		calendarButton = findViewById( R.id.calendar_btn);
		calendarButton.setOnClickListener( listener);
		calendarButton.setTag( ACTION_CALENDAR);

		View.OnClickListener liveBtnListener = this::onLiveButtonClick;

		ImageButton goBackButton = findViewById( R.id.title_left_btn);
		goBackButton.setOnClickListener( this::onBackClick);
		// Landscape hides the title bar; the upper control layer's back button does the same.
		findViewById( R.id.control_left_btn).setOnClickListener( this::onBackClick);

		titleBar = findViewById( R.id.title_bar);

		// The title-bar and control-bar versions of the live/playback button share one listener
		// and get the same label in startLiveStream, startPlayback and refreshPlaybackTimeline.
		controlLiveButton = findViewById( R.id.control_live_btn);
		controlLiveButton.setOnClickListener( liveBtnListener);

		liveButton = findViewById( R.id.live_btn);
		liveButton.setOnClickListener( liveBtnListener);

		ptzZoomButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		ptzZoomButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.ptz_control_zoom, 0, 0);

		ptzZoomButton.setText( Localizer.translate( "l10n_ptz_zoom"));
		ptzZoomButton.setOnClickListener( listener);
		ptzZoomButton.setTag( ACTION_PTZ_ZOOM);

		ptzFocusButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		ptzFocusButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.ptz_control_focus, 0, 0);

		ptzFocusButton.setText( Localizer.translate( "l10n_ptz_focus"));
		ptzFocusButton.setOnClickListener( listener);
		ptzFocusButton.setTag( ACTION_PTZ_FOCUS);

		ptzIrisButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		ptzIrisButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.ptz_control_iris, 0, 0);

		ptzIrisButton.setText( Localizer.translate( "l10n_ptz_iris"));
		ptzIrisButton.setOnClickListener( listener);
		ptzIrisButton.setTag( ACTION_PTZ_IRIS);

		ptzSpeedButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		ptzSpeedButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.ptz_control_speed, 0, 0);

		ptzSpeedButton.setText( Localizer.translate( "l10n_ptz_speed"));
		ptzSpeedButton.setOnClickListener( listener);
		ptzSpeedButton.setTag( ACTION_PTZ_SPEED);

		ptzPresetButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		ptzPresetButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.ptz_control_preset, 0, 0);

		ptzPresetButton.setText( Localizer.translate( "l10n_ptz_preset"));
		ptzPresetButton.setOnClickListener( listener);
		ptzPresetButton.setTag( ACTION_PTZ_PRESET);

		ptzOnePushButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		ptzOnePushButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.ptz_control_onepush, 0, 0);

		ptzOnePushButton.setText( Localizer.translate( "l10n_ptz_one_push"));
		ptzOnePushButton.setOnClickListener( listener);
		ptzOnePushButton.setTag( ACTION_PTZ_ONE_PUSH);

		ptzMenuButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		ptzMenuButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.ptz_control_menu, 0, 0);

		ptzMenuButton.setText( Localizer.translate( "l10n_ptz_menu"));
		ptzMenuButton.setOnClickListener( listener);
		ptzMenuButton.setTag( ACTION_PTZ_MENU);

		ptzReturnButton = (Button)View.inflate(
			getBaseContext(), R.layout.item_control_button, null);

		ptzReturnButton.setCompoundDrawablesWithIntrinsicBounds(
			0, R.drawable.ptz_control_return, 0, 0);

		ptzReturnButton.setText( Localizer.translate( "l10n_ptz_return"));
		ptzReturnButton.setOnClickListener( listener);
		ptzReturnButton.setTag( ACTION_PTZ_RETURN);
	}

	/**
	 * The relative path is resolved inside the capture storage; the media scan is skipped when the
	 * file cannot be found there.
	 */
	private void refreshMediaFile( String relativePath) {
		DocumentFile file = PlaylistStore.getThumbnailCache( getBaseContext()).findFile( relativePath);
		if( file != null) {
			UiCompat.scanMediaFile( getBaseContext(), file);
		}
	}

	/**
	 * Finds the divider and PTZ views and creates the listeners that panel buttons will share. The
	 * final clearSplitLayout needs renderView, so initRenderView must run first.
	 */
	private void initDividerViews() {
		scrollView = findViewById( R.id.divide_scroll_view);
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			scrollView.setOnScrollChangeListener( this::onDivideScrollChanged);
		}

		dividerButtonLayer = findViewById( R.id.divide_button_layer);
		ptzFunctionLayer = findViewById( R.id.ptz_function_layer);

		upperFunctionSplitLine = findViewById( R.id.upper_function_split_line);
		upperFunctionLayer = findViewById( R.id.upper_function_layer);
		playControlLayer = findViewById( R.id.play_control_layer);

		divideClickListener = this::onChannelClick;
		ptzModeClickListener = this::onSplitClick;
		alarmClickListener = this::onAlarmClick;
		audioClickListener = this::onAudioClick;

		// Builds the first set of division buttons, but only if the current device is already
		// connected.
		clearSplitLayout();
	}

	/**
	 * Restarts the auto-hide timers. Unpinned, the panel closes after 2 seconds; pinned and
	 * closed, the controls fade after 3 seconds; pinned and open, nothing is scheduled.
	 */
	private void scheduleAutoHide() {
		mainHandler.removeMessages( HANDLE_AUTOHIDE_MENU);
		mainHandler.removeMessages( HANDLE_AUTOHIDE_CTRL);

		if( !lockCheckBox.isChecked()) {
			mainHandler.sendEmptyMessageDelayed( HANDLE_AUTOHIDE_MENU, 2000);
		} else
		if( !controlPanelOpen) {
			mainHandler.sendEmptyMessageDelayed( HANDLE_AUTOHIDE_CTRL, 3000);
		}
	}

	/**
	 * Looks up the overlay layers and sets their translated texts once; the progress texts are
	 * later overwritten with counts.
	 */
	private void initOverlayMessages() {
		disconnectMessageLayer = findViewById( R.id.disconnect_message_layer);

		TextView text = (TextView)disconnectMessageLayer.findViewById( R.id.disconnect_message_text);
		text.setText( Localizer.translate( "l10n_device_disconnected"));

		Button button = (Button)disconnectMessageLayer.findViewById( R.id.reconnect_button);
		button.setOnClickListener( this::onReconnectClick);

		connectionProgressLayer = findViewById( R.id.connection_progress_layer);

		text = (TextView)connectionProgressLayer.findViewById( R.id.progress_message);
		text.setText( Localizer.translate( "l10n_connect_to_device"));

		recordingProgressLayer = findViewById( R.id.recording_progress_layer);

		recordProgressText = (TextView)recordingProgressLayer.findViewById( R.id.progress_rec_message);
		recordProgressText.setText( Localizer.translate( "l10n_save_record_file"));

		captureProgressLayer = findViewById( R.id.capture_progress_layer);

		captureProgressText = (TextView)captureProgressLayer.findViewById( R.id.progress_capture_message);
		captureProgressText.setText( Localizer.translate( "l10n_save_capture_file"));
	}

	/**
	 * Used when a connection is lost: PTZ and talk are turned off and every control is disabled.
	 */
	private void resetPlaybackState() {
		setPtzMode( false);
		setAudioTalk( false);

		updateButtonStates( false);
	}

	/**
	 * Fills the overlay menu with the play-mode actions not already in the control bar. The first
	 * count entries of the saved play order are those shown in the bar, the same split
	 * rebuildControlButtons uses. If none are left, the more button is hidden.
	 */
	private void initOverlayMenu() {
		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		SharedPreferences sharedPreference = SettingsPrefs.getSettings( context);
		List<Integer> items = ControlOrderManager.getPlayOrder( sharedPreference);
		int count = ControlOrderManager.getPlayHideCount( sharedPreference);

		moreButton = findViewById( R.id.more_btn);
		moreButton.setOnClickListener( this::onMoreClick);

		OverlayActionListener listener = new OverlayActionListener();

		overlayButton = findViewById( R.id.overlay_button);
		overlayButton.setAnchor( moreButton);
		overlayButton.setOnOverlayListener( listener);
		overlayButton.setIndentOffsetDp( -100);

		Button overlaySpeakerButton = (Button)View.inflate(
			context, R.layout.item_overlay_button, null);

		Button overlayOsdButton = (Button)View.inflate(
			context, R.layout.item_overlay_button, null);

		Button overlayCaptureButton = (Button)View.inflate(
			context, R.layout.item_overlay_button, null);

		Button overlayRecordButton = (Button)View.inflate(
			context, R.layout.item_overlay_button, null);

		Button overlayIframeButton = (Button)View.inflate(
			context, R.layout.item_overlay_button, null);

		Button overlayStretchButton = (Button)View.inflate(
			context, R.layout.item_overlay_button, null);

		Button overlayPosButton = (Button)View.inflate(
			context, R.layout.item_overlay_button, null);

		overlaySpeakerButton.setCompoundDrawablesWithIntrinsicBounds(
			0, 0, R.drawable.play_control_speaker, 0);

		overlayOsdButton.setCompoundDrawablesWithIntrinsicBounds(
			0, 0, R.drawable.play_control_osd, 0);

		overlayCaptureButton.setCompoundDrawablesWithIntrinsicBounds(
			0, 0, R.drawable.play_control_capture, 0);

		overlayRecordButton.setCompoundDrawablesWithIntrinsicBounds(
			0, 0, R.drawable.play_control_record, 0);

		overlayIframeButton.setCompoundDrawablesWithIntrinsicBounds(
			0, 0, R.drawable.play_control_iframe, 0);

		overlayStretchButton.setCompoundDrawablesWithIntrinsicBounds(
			0, 0, R.drawable.play_control_scale, 0);

		overlayPosButton.setCompoundDrawablesWithIntrinsicBounds(
			0, 0, R.drawable.play_control_pos, 0);

		overlaySpeakerButton.setText( Localizer.translate( "l10n_speaker"));
		overlayOsdButton.setText( Localizer.translate( "l10n_osd"));
		overlayCaptureButton.setText( Localizer.translate( "l10n_capture"));
		overlayRecordButton.setText( Localizer.translate( "l10n_record"));
		overlayIframeButton.setText( Localizer.translate( "l10n_iframe"));
		overlayStretchButton.setText( Localizer.translate( "l10n_stretch"));
		overlayPosButton.setText( Localizer.translate( "l10n_pos"));

		overlaySpeakerButton.setTag( ACTION_SPEAKER);
		overlayOsdButton.setTag( ACTION_OSD);
		overlayCaptureButton.setTag( ACTION_CAPTURE);
		overlayRecordButton.setTag( ACTION_RECORD);
		overlayIframeButton.setTag( ACTION_IFRAME);
		overlayStretchButton.setTag( ACTION_STRETCH);
		overlayPosButton.setTag( ACTION_POS);

		ArrayList<Button> list = new ArrayList<>();
		list.add( overlayPosButton);
		list.add( overlayStretchButton);
		list.add( overlayIframeButton);
		list.add( overlayRecordButton);
		list.add( overlayCaptureButton);
		list.add( overlayOsdButton);
		list.add( overlaySpeakerButton);

		/* Actions already shown in the control bar are left out of the overlay. */
		for( int i = 0; i < count; i++) {
			// Example: if the saved play order starts with SPEAKER and OSD and count is 2, the
			// overlay keeps POS, STRETCH, IFRAME, RECORD and CAPTURE. Actions without an overlay
			// button are ignored.
			int menuGroup = items.get( i);
			switch( menuGroup) {
			case ACTION_SPEAKER:
				list.remove( overlaySpeakerButton);
				break;

			case ACTION_POS:
				list.remove( overlayPosButton);
				break;

			case ACTION_STRETCH:
				list.remove( overlayStretchButton);
				break;

			case ACTION_OSD:
				list.remove( overlayOsdButton);
				break;

			case ACTION_CAPTURE:
				list.remove( overlayCaptureButton);
				break;

			case ACTION_RECORD:
				list.remove( overlayRecordButton);
				break;

			case ACTION_IFRAME:
				list.remove( overlayIframeButton);
				break;
			}
		}

		// The array is built before the empty check but only handed over when there is at least
		// one button.
		Button[] dataset = list.toArray( new Button[ list.size()]);

		if( list.isEmpty()) {
			moreButton.setVisibility( View.GONE);
		} else {
			overlayButton.setUpperButtons( dataset);
		}
	}

	/**
	 * Called on every speed bar change, so the chosen speed is kept for the channel shown when the
	 * bar moves. The 1-based speed is stored as is.
	 */
	private void savePtzSpeed() {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null) {
			return;
		}

		int channelIndex = renderView.getCurrentChannel();

		// Speeds are stored per channel as bytes in ptzSpeeds. Indexes outside the array
		// are ignored.
		if( channelIndex >= 0) {
			if( channelIndex < info.ptzSpeeds.length) {
				info.ptzSpeeds[channelIndex] = (byte) ptzSpeed;
			}
		}
	}

	/**
	 * Looks up the transport buttons, the toast text and the PTZ hint layer, and binds the speed
	 * handlers.
	 */
	private void initTransportButtons() {
		fastRewindButton = findViewById( R.id.fast_rewind_btn);
		fastRewindButton.setOnClickListener( this::onFastRewindClick);

		rewindButton = findViewById( R.id.rewind_btn);
		rewindButton.setOnClickListener( this::onRewindClick);

		pauseButton = findViewById( R.id.pause_btn);
		pauseButton.setOnClickListener( this::onPauseClick);

		playButton = findViewById( R.id.play_btn);
		playButton.setOnClickListener( this::onPlayClick);

		fastForwardButton = findViewById( R.id.fast_forward_btn);
		fastForwardButton.setOnClickListener( this::onFastForwardClick);

		toastText = findViewById( R.id.toast_text);
		ptzControlLayer = findViewById( R.id.ptz_control_layer);
	}

	/**
	 * Sets each channel's overlay title from the device's camera name.
	 */
	private void loadChannelNames( int channelCount) {
		ConnectionConfig currentInfo = PlaylistStore.getCurrent();

		for( int i = 0; i < channelCount; i++) {
			String title = draClient.getCameraName( currentInfo, i);
			if( title == null
				|| title.isEmpty()
			) {
				// An empty or missing name falls back to a 1-based label, so channel index 0 shows
				// as CH 1.
				title = "CH " + (i + 1);
			}

			renderView.setOverlayText( i, title);
		}
	}

	/**
	 * Sets up renderView from the saved viewer preferences, starting with the multi-channel
	 * module, and binds its gesture callbacks. It also adds a layout listener that keeps the swipe
	 * limit in step with the bottom panel.
	 */
	private void initRenderView() {
		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		SharedPreferences sharedPreferences = SettingsPrefs.getSettings( context);
		// Scale type 3 is the one the stretch button shows as selected; toggleStretch switches
		// between 3 and 0.
		int scaleType = sharedPreferences.getInt( "viewerScaleType", 3);
		int bgColor = sharedPreferences.getInt( "viewerBackgroundColor", -1576194);
		int textColor = sharedPreferences.getInt( "viewerOsdColor", -1);
		int posTextColor = sharedPreferences.getInt( "viewerPosColor", -1);
		int posTextHeight = sharedPreferences.getInt( "viewerPosSize", 70);
		boolean useLetterbox = sharedPreferences.getBoolean( "viewerOsdLetterBox", false);

		// The letter box setting is applied to the module before it is attached to the view.
		RenderModule layout = new HistoryRenderModule();
		layout.setLetterBox( useLetterbox);

		renderView = findViewById( R.id.renderview);
		renderView.setRenderModule( layout);
		renderView.setScaleType( scaleType);
		renderView.setBackgroundColor( bgColor);
		renderView.setOsdColor( textColor);
		renderView.setPosColor( posTextColor);
		renderView.setPosSize( posTextHeight);
		renderView.setOnRenderListener( new RenderListener( this) {
			// Selecting a channel moves the audio to it only when an audio channel is already
			// forced; it also loads that channel's PTZ speed and brings the controls back.
			@Override
			public void onChannelSelected( int columns, int rows, int channelIndex) {
				ConnectionConfig info = PlaylistStore.getCurrent();
				int channel;
				if( info != null) {
					channel = info.audioChannel;
				} else {
					channel = -1;
				}

				// Example: with audio forced on channel 2, selecting channel 5 moves it to 5; with
				// audioChannel -1 the audio stays off.
				if( channelIndex > -1
					&& channel > -1
					&& channel != channelIndex
				) {
					draClient.toggleAudio( info, channelIndex);
				}

				// Loads the stored speed for the newly selected channel, so the PTZ speed is kept
				// per channel.
				loadPtzSpeed( channelIndex);

				if( lockCheckBox.isChecked()) {
					setControlVisible( true);
				} else {
					setControlPanelOpen( true);
				}
			}

			// Stores the layout in lastDivideMode, which onConnected reads to restore the layout
			// on the next connection.
			@Override
			public void onSortModeChanged( int renderCount) {
				clearSplitLayout();

				ConnectionConfig info = PlaylistStore.getCurrent();
				if( info == null) {
					return;
				}

				// Split views return here, so they are never saved by this callback.
				RenderModule module = renderView.getRenderModule();
				if( module instanceof GridPanHandler) {
					return;
				}

				// The single channel view is stored as 1. Grid layouts return above and are never
				// stored, so lastDivideMode keeps the last non-grid layout.
				if( module instanceof ZoomPanHandler) {
					renderCount = 1;
				}

				if( renderCount == info.lastDivideMode) {
					return;
				}

				info.lastDivideMode = renderCount;
			}

			// A double tap toggles between the full view of the tapped channel and the previous
			// multi-channel or split layout, then restarts the stream.
			@Override
			public void onChannelTouch( int columns, int rows, int channelIndex) {
				if( LogConfig.verbose) {
					Log.v( TAG, "Double clicked, change view: " + channelIndex);
				}

				// Cleared so a later startStreamForDevice does not force the channel from the
				// intent again.
				selectedIndex = -1;

				if( renderView.hasHighResChannel()) {
					switchToChannel( -1);
				} else {
					switchToChannel( channelIndex);
				}

				startCurrentStream();
			}

			// Swiping pages through channels, but only in the full view. An active recording is
			// stopped first, and the audio and PTZ speed follow the new channel.
			@Override
			public void onPageChanged( boolean moveLeft) {
				if( recordDir != null) {
					stopRecording();
				}

				if( renderView == null) {
					Log.e( TAG, "Fling, no renderView: ASSERT!");
					return;
				}

				// In a multi-channel view the swipe changes nothing here.
				if( renderView.hasHighResChannel()) {
					// The index wraps around. Example with 8 channels: from index 7 moving left
					// gives 8, which wraps to 0; from 0 moving right gives -1, which wraps to 7.
					int nextIndex = renderView.currentIndex + (moveLeft ? 1 : -1);
					if( nextIndex < 0) {
						nextIndex = renderView.getChannelCount() - 1;
					} else
					if( nextIndex >= renderView.getChannelCount()) {
						nextIndex = 0;
					}

					// Without a channel at the target index the page does not change.
					if( renderView.getChannelAt( nextIndex) == null) {
						return;
					}

					renderView.currentIndex = nextIndex;

					ConnectionConfig currentInfo = PlaylistStore.getCurrent();
					int channel;
					if( currentInfo != null) {
						channel = currentInfo.audioChannel;
					} else {
						channel = -1;
					}

					int dispIndex = renderView.getCurrentChannel();
					if( dispIndex > -1 && channel > -1 && channel != dispIndex) {
						draClient.toggleAudio( currentInfo, dispIndex);
					}

					loadPtzSpeed( dispIndex);

					switchToChannel( dispIndex);
					startCurrentStream();

					if( LogConfig.verbose) {
						Log.v( TAG, "Fling, change channel");
					}
				}
			}

			// A gesture that starts a zoom switches to the full view of the current channel and
			// restarts the stream.
			@Override
			public void onGestureBegin() {
				switchToChannel( renderView.getCurrentChannel());
				startCurrentStream();
			}

			// When the gesture ends, the layout goes back to a two-division multi-channel view.
			@Override
			public void onGestureEnd() {
				setMultiChannelLayout( 2);
				startCurrentStream();
			}

			// Runs when the set of shown channels changes. The device is told the new mask and the
			// timeline redraw is posted through the main handler.
			@Override
			public void onChannelMaskChanged( int channelMask) {
				// Recording stops only when none of the channels shown before is still shown.
				// Example: old mask 0b0011 and new mask 0b1100 share no bits, so recording stops.
				if( recordDir != null
					&& (timelineView.visibleChannelMask & channelMask) == 0) {
					stopRecording();
				}

				ConnectionConfig info = PlaylistStore.getCurrent();
				int channel;
				if( info != null) {
					channel = info.audioChannel;
				} else {
					channel = -1;
				}

				int dispIndex = renderView.getCurrentChannel();
				if( dispIndex > -1 && channel > -1 && channel != dispIndex) {
					draClient.toggleAudio( info, dispIndex);
				}

				// The mask is sent before visibleChannelMask is updated, and the timeline is
				// redrawn through HANDLE_INVALIDATE_TIMELINE rather than directly.
				draClient.showDeviceVideo( info, 0, channelMask);
				timelineView.visibleChannelMask = channelMask;
				sendMainMessage( HANDLE_INVALIDATE_TIMELINE);
			}

			// Maps each gesture direction code to a setPtzPosition command using the per-channel
			// ptzSpeed; any unlisted code sends the stop command 100 with speed 0.
			@Override
			public void onPtzMove( int ptzCmdCode, float pressure, int dispIndex) {
				ConnectionConfig info = PlaylistStore.getCurrent();

				switch( ptzCmdCode) {
				case 1:
					draClient.setPtzPosition( info, dispIndex, 2, ptzSpeed);
					break;
				case 2:
					draClient.setPtzPosition( info, dispIndex, 3, ptzSpeed);
					break;
				case 4:
					draClient.setPtzPosition( info, dispIndex, 0, ptzSpeed);
					break;
				case 5:
					draClient.setPtzPosition( info, dispIndex, 10, ptzSpeed);
					break;
				case 6:
					draClient.setPtzPosition( info, dispIndex, 12, ptzSpeed);
					break;
				case 8:
					draClient.setPtzPosition( info, dispIndex, 1, ptzSpeed);
					break;
				case 9:
					draClient.setPtzPosition( info, dispIndex, 11, ptzSpeed);
					break;
				case 10:
					draClient.setPtzPosition( info, dispIndex, 13, ptzSpeed);
					break;
				default:
					draClient.setPtzPosition( info, dispIndex, 100, 0);
					break;
				}
			}

			// Lifting the finger always sends the stop command for the channel.
			@Override
			public void onPtzStop( int dispIndex) {
				ConnectionConfig info = PlaylistStore.getCurrent();
				draClient.setPtzPosition( info, dispIndex, 100, 0);
			}

			// A reorder is saved to the device settings at once.
			@Override
			public void onOrderChanged( byte[] order) {
				ConnectionConfig info = PlaylistStore.getCurrent();
				if( info == null) {
					return;
				}

				renderView.saveSortOrder( info);
			}

			// Zoom menu values 16 and 32 start the two zoom moves at speed 1; any other value
			// stops the move.
			@Override
			public void onPtzZoom( int menuValue, int dispIndex) {
				ConnectionConfig info = PlaylistStore.getCurrent();
				if( menuValue == 16) {
					draClient.setPtzPosition( info, dispIndex, 4, 1);
				} else if( menuValue == 32) {
					draClient.setPtzPosition( info, dispIndex, 5, 1);
				} else {
					draClient.setPtzPosition( info, dispIndex, 100, 0);
				}
			}
		});

		PtzController zoomModule = new PtzController();
		zoomModule.init( context);

		renderView.setPtzModule( zoomModule);
		renderView.frameBitmaps = PlaylistStore.getThumbnails();

		// Acts only when the bottom panel's size changes. It then updates the swipe limit and asks
		// for a redraw, and on the first such change it closes the panel if the saved state says
		// pinned and closed.
		renderView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean firstLayout = true;
			int lastWidth = 0;
			int lastHeight = 0;

			@Override
			public void onGlobalLayout() {
				// Checks the bottom panel and not renderView itself, so a render view resize with
				// an unchanged panel is skipped.
				if( lastWidth == bottomControlLayer.getWidth()
					&& lastHeight == bottomControlLayer.getHeight()) {
					return;
				}

				// The swipe may move the panel down to the point where only the handle is left.
				if( bottomPanelController != null) {
					bottomPanelController.setMaxOffset( bottomControlLayer.getHeight() - bottomMenuHandle.getHeight());
				}

				lastWidth = bottomControlLayer.getWidth();
				lastHeight = bottomControlLayer.getHeight();

				renderView.requestRender();

				/* On the first layout, restore a closed panel when the pin is locked. */
				if( firstLayout) {
					firstLayout = false;

					Context context = getBaseContext();
					if( context == null) {
						return;
					}

					SharedPreferences shared = SettingsPrefs.getSettings( context);
					boolean isLocked = shared.getBoolean( "playControlPin", false);
					boolean isOpen = shared.getBoolean( "playControlOpen", true);

					if( isLocked
						&& !isOpen
						&& controlPanelOpen
					) {
						setControlPanelOpen( false);
					}
				}
			}
		});
	}

	/**
	 * Shows channels in a multi-channel layout with this many divisions. A count below 2 shows the
	 * current channel full size instead, while still marking multi-channel mode so
	 * switchToChannel(-1) comes back here.
	 */
	private void setMultiChannelLayout( int channelCount) {
		RenderModule src = renderView.getRenderModule();

		multiChannelMode = true;
		// switchToChannel is called with an index of 0 or more here, so it takes the full-view
		// path.
		if( channelCount < 2) {
			switchToChannel( renderView.getCurrentChannel());
			return;
		}

		// An existing multi-channel module is reused; any other module is replaced and its state
		// copied to the new one.
		if( src instanceof HistoryRenderModule) {
			src.setDivideMode( channelCount);
			src.applyLayout( true, false);
		} else {
			RenderModule module = new HistoryRenderModule();
			if( src != null) {
				module.copyStateFrom( src);
			}

			module.setDivideMode( channelCount);
			renderView.setRenderModule( module);
		}

		// Clears the full-view channel so every slot gets a channel.
		renderView.setHighResChannel( -1);
		renderView.requestRender();
	}

	/**
	 * Restores the pin and open state and sets up the bottom panel swipe. It must run before
	 * anything calls scheduleAutoHide or setControlPanelOpen, because both read views found here.
	 */
	private void initBottomControls() {
		SharedPreferences shared = SettingsPrefs.getSettings( getBaseContext());

		boolean isLocked = shared.getBoolean( "playControlPin", false);
		boolean isOpen = shared.getBoolean( "playControlOpen", true);

		menuRaiseDownButton = findViewById( R.id.menu_raise_down_btn);
		menuRaiseDownButton.setSelected( isOpen);
		menuRaiseDownButton.setOnClickListener( this::onPanelToggleClick);

		lockCheckBox = findViewById( R.id.menu_lock_checkbox);
		lockCheckBox.setChecked( isLocked);
		// The pin change is saved and the auto-hide timer restarted with the new mode.
		lockCheckBox.setOnCheckedChangeListener( (button, isChecked) -> onLockChanged( shared, button, isChecked));

		upperControlLayer = findViewById( R.id.upper_control_layer);

		bottomControlLayer = findViewById( R.id.bottom_control_layer);
		// When the panel height changes, the panels are snapped into place and then animated to
		// the current open state, so the offsets match the new height.
		bottomControlLayer.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			int lastHeight = 0;

			@Override
			public void onGlobalLayout() {
				if( lastHeight != bottomControlLayer.getHeight()) {
					lastHeight = bottomControlLayer.getHeight();

					layoutControlPanels();
					setControlPanelOpen( controlPanelOpen);
				}
			}
		});

		// A horizontal swipe moves the bottom panel; a plain tap restarts the auto-hide timer,
		// while a swipe leaves it alone.
		bottomPanelController = new SwipeTouchListener( this);
		bottomPanelController.setHorizontal( true);
		bottomPanelController.setTarget( bottomControlLayer);
		bottomPanelController.setListener( new SwipeTouchListener.SwipeCallback() {
			@Override
			public void onPress() {
				timelineView.invalidate();
			}

			@Override
			public void onTap( boolean isSwipe) {
				if( !isSwipe) {
					scheduleAutoHide();
				}
			}
		});

		bottomMenuHandle = findViewById( R.id.bottom_menu_handle_layer);
	}

	/**
	 * Shows a single channel full size, or goes back to the split layout
	 * when the index is negative.
	 */
	private void switchToChannel( int channelIndex) {
		if( recordDir != null) {
			stopRecording();
		}

		// Copies the timeline position back into playDateTime so the stream restart that follows
		// resumes at the time shown.
		if( playDateTime != null) {
			timelineView.getTimeFields( playDateTime);
		}

		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null) {
			return;
		}

		RenderModule module = renderView.getRenderModule();
		// A negative index goes back to a layout with the current module's division count, or the
		// default for the channel count if there is no module.
		if( channelIndex < 0) {
			int count = RenderModule.modeForChannelCount( info.getChannelCount());
			if( module != null) {
				count = module.getDivideMode();
			}

			if( multiChannelMode) {
				setMultiChannelLayout( count);
			} else {
				switchToSplitView( count);
			}
			return;
		}

		// The full view needs the zoom module; an existing one is reused without reapplying its
		// layout.
		if( !(module instanceof ZoomPanHandler)) {
			RenderModule zoom = new ZoomPanHandler();
			if( module != null) {
				zoom.copyStateFrom( module);
			}

			renderView.setRenderModule( zoom);
			zoom.applyLayout( true, true);
		}

		renderView.setHighResChannel( channelIndex);
		renderView.requestRender();

		// Forced audio moves to the channel now shown full size; with audioChannel -1 the audio
		// stays off.
		int channel = info.audioChannel;
		if( channel > -1 && channel != channelIndex) {
			setSpeakerChannel( channelIndex);
		}
	}

	/**
	 * Binds the timeline callbacks: dragging shows the time under the finger, releasing seeks
	 * playback, and tracking hides the other panels and pauses auto-hide.
	 */
	private void initTimeline() {
		timelineControlLayer = findViewById( R.id.timeline_control_layer);

		timelineView = findViewById( R.id.timeline_view);
		timelineView.setZoomView( false);
		timelineView.setOnTimelineListener( new TimelineView.TimelineListener() {
			// Only shows the time; the seek happens in onTimeSelected.
			@Override
			public void onTimeChanged( int seconds) {
				ConnectionConfig info = PlaylistStore.getCurrent();
				if( info == null
					|| !info.playConnected
				) {
					Log.v( TAG, "Device not connected");
					return;
				}

				// Example: 3725 seconds gives hour 1, rest 125, minute 2, so the toast shows
				// 01:02:05.
				int selHour = seconds / 3600;
				int rest = seconds - selHour * 3600;
				int selMin = rest / 60;
				String time = String.format( Locale.getDefault(), "%02d:%02d:%02d", selHour, selMin, rest - selMin * 60);
				showToast( time);
			}

			// Shows the rec_not_support_search toast on each down or pointer-down event the
			// timeline passes here.
			@Override
			public void onRawTouch( MotionEvent me) {
				if( me.getAction() == MotionEvent.ACTION_POINTER_DOWN
					|| me.getAction() == MotionEvent.ACTION_DOWN) {
					DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_rec_not_support_search"), Toast.LENGTH_SHORT);
				}
			}

			// While the timeline is dragged the auto-hide timers are cancelled and the panels
			// around it hidden; when dragging ends the timer is rescheduled and the panels shown
			// again.
			@Override
			public void onTouchStateChanged( boolean isTracking) {
				if( isTracking) {
					mainHandler.removeMessages( HANDLE_AUTOHIDE_MENU);
					mainHandler.removeMessages( HANDLE_AUTOHIDE_CTRL);
					bottomMenuHandle.setVisibility( View.INVISIBLE);
					upperFunctionSplitLine.setVisibility( View.INVISIBLE);
					upperFunctionLayer.setVisibility( View.INVISIBLE);
					playControlLayer.setVisibility( View.INVISIBLE);
				} else {
					scheduleAutoHide();
					bottomMenuHandle.setVisibility( View.VISIBLE);
					upperFunctionSplitLine.setVisibility( View.VISIBLE);
					upperFunctionLayer.setVisibility( View.VISIBLE);
					playControlLayer.setVisibility( View.VISIBLE);
				}
			}

			// Releasing the timeline seeks only when the playback connection is up.
			@Override
			public void onTimeSelected( int seconds) {
				ConnectionConfig info = PlaylistStore.getCurrent();
				if( info == null
					|| !info.playConnected
				) {
					Log.v( TAG, "Device not connected");
					return;
				}

				if( LogConfig.verbose) {
					Log.v( TAG, "play stream " + seconds + " position");
				}

				seekPlaybackTime( seconds);
			}
		});
	}

	/**
	 * Sends the skip mode to the device and mirrors it on the bar and overlay buttons. The local
	 * iframeOnly flag is not changed here.
	 */
	private void setIframeEnabled( boolean isChecked) {
		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		draClient.setSkipMode( currentInfo, isChecked);

		iframeButton.setSelected( isChecked);
		overlayButton.setButtonSelected( ACTION_IFRAME, isChecked);
	}

	/**
	 * The init order matters: later steps read views found by earlier ones, such as renderView in
	 * clearSplitLayout and the lock checkbox in scheduleAutoHide. The connection starts from the
	 * delayed HANDLE_CONNECT once the callbacks below are registered.
	 */
	private void initViews() {
		initRenderView();
		initTimeline();
		initDividerViews();
		initControlButtons();
		initOverlayMessages();
		initTransportButtons();
		initOverlayMenu();
		initBottomControls();
		initTitles();
		updateOverlayButtons();

		scheduleAutoHide();

		// True only when the intent has no extras, which is a plain live start with the timeline
		// hidden.
		if( handleIntentExtras()) {
			timelineControlLayer.setVisibility( View.GONE);
			timelineView.setVisibility( View.GONE);

			setControlPanelOpen( controlPanelOpen);
		}

		mainHandler.sendEmptyMessageDelayed( HANDLE_CONNECT, 200);

		// The callback and the static stream listener are replaced each time this runs; onDestroy
		// removes both.
		deviceListener = new DeviceConnectionListener();
		draClient = DraConnectionManager.getInstance( getBaseContext());
		draClient.setCallback( deviceListener);

		streamListener = new DeviceStreamListener();
		Dra2JniLib.setStreamListener( streamListener);
	}

	/**
	 * Changing the mode rebuilds the control bar from that mode's saved order.
	 */
	private void setPlayMode( int mode) {
		playMode = mode;
		rebuildControlButtons();
		overlayButton.collapse();
	}

	private boolean canEnableAudioTalk( boolean isDeviceConnected) {
		ConnectionConfig currentInfo = PlaylistStore.getCurrent();

		// The ABC button needs a connected device, no talk in progress, abcSupport above 0 and at
		// least one bit in abcChannelMask.
		return isDeviceConnected
			&& !audioTalking
			&& currentInfo != null
			&& currentInfo.abcSupport > 0
			&& currentInfo.abcChannelMask > 0
		;
	}

	/**
	 * With the pin set, showing and hiding is done by fading the bottom panel's alpha. Unpinned,
	 * showing means opening the panel; hiding is done only in landscape.
	 */
	private void setControlVisible( boolean isVisible) {
		mainHandler.removeMessages( HANDLE_AUTOHIDE_CTRL);

		if( isVisible) {
			// A pinned panel stays where it is and only becomes opaque again.
			if( lockCheckBox.isChecked()) {
				bottomControlLayer.animate()
					.alpha( 1)
					.setDuration( 150)
					.start();
			} else {
				setControlPanelOpen( true);
			}
		} else {
			// Outside landscape, the controls are never faded out.
			if( getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				return;
			}

			bottomControlLayer.animate()
				.alpha( 0)
				.setDuration( 150)
				.start();
		}
	}

	/**
	 * Any of these makes the back key close that menu first instead of leaving the activity.
	 */
	private boolean isAnyMenuShown() {
		return playbackSearcher != null
				|| overlayButton.getVisibility() == View.VISIBLE
				|| renderView.isPtzMode()
		;
	}

	/**
	 * The button shows the requested state at once; onRecordChanged later sets panicRecording from
	 * the device.
	 */
	private void setPanicState( boolean isOn) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		draClient.setPanicRecord( info, isOn);

		if( panicButton != null) {
			panicButton.setSelected( isOn);
		}
	}

	/**
	 * True for live, or for playback on today's calendar date; only the date fields are compared.
	 */
	private boolean isLiveDate() {
		if( playDateTime == null) {
			return true;
		}

		int[] nowDate = DsConverter.toDateFields( false, System.currentTimeMillis());
		return nowDate[0] == playDateTime[0]
			&& nowDate[1] == playDateTime[1]
			&& nowDate[2] == playDateTime[2];
	}

	/**
	 * Turns PTZ mode on or off and rebuilds the controls to match. Enabling switches to the full
	 * view of the current channel and flashes the hint layer; disabling stops any running move.
	 */
	private void setPtzMode( boolean isOn) {
		// PTZ is only allowed in live mode; in playback the request is turned into off.
		renderView.setPTZmode( playDateTime == null && isOn);
		ptzPanelType = -1;

		// The rest of the method follows renderView's actual state, so a refused request takes the
		// off path.
		if( renderView.isPtzMode()) {
			if( !renderView.hasHighResChannel()) {
				switchToChannel( renderView.getCurrentChannel());
				startCurrentStream();
			}

			renderView.forceRedraw();

			// The hint is shown at full opacity and then faded to transparent over 2 seconds.
			ptzControlLayer.setAlpha( 1.0f);
			ptzControlLayer.setVisibility( View.VISIBLE);
			ptzControlLayer.animate()
				.setDuration( 2000)
				.setInterpolator( new AccelerateInterpolator())
				.alpha( 0.0f)
				.start();
		} else {
			// Sends the stop command for the current channel when PTZ mode ends.
			ConnectionConfig info = PlaylistStore.getCurrent();
			draClient.setPtzPosition( info, renderView.getCurrentChannel(), 100, 0);
			ptzControlLayer.setVisibility( View.GONE);
		}

		// -1 closes any PTZ panel and rebuilds the division buttons through clearSplitLayout.
		setPtzPanel( -1);
		clearSplitLayout();
		rebuildControlButtons();
		ptzButton.setSelected( renderView.isPtzMode());
		renderView.requestRender();
	}

	/* First click turns the OSD on, following clicks toggle the letter box. */
	private void onOsdClick( View view) {
		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		SharedPreferences shared = SettingsPrefs.getSettings( context);
		RenderModule module = renderView.getRenderModule();
		// While the OSD is on, a title bar ratio of 0 turns the letter box on; any other ratio
		// turns both the letter box and the OSD off. The letter box choice is saved as
		// viewerOsdLetterBox, which initRenderView reads.
		if( renderView.overlayEnabled) {
			if( module != null && module.getTitleBarRatio() == 0.0f) {
				module.setLetterBox( true);
				module.applyLayout( true, false);
				shared.edit().putBoolean( "viewerOsdLetterBox", true).apply();
			} else if( module != null) {
				module.setLetterBox( false);
				module.applyLayout( true, false);
				renderView.overlayEnabled = false;
				shared.edit().putBoolean( "viewerOsdLetterBox", false).apply();
			}
		} else {
			renderView.overlayEnabled = true;
		}

		renderView.requestRender();
		osdButton.setSelected( renderView.overlayEnabled);
		overlayButton.setButtonSelected( ACTION_OSD, renderView.overlayEnabled);
		scheduleAutoHide();
	}

	/**
	 * Adds the preset panel with three digit pickers and set, delete and call buttons. Each button
	 * reads the pickers when clicked.
	 */
	private void showPresetPanel() {
		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		ViewGroup presetParent = (ViewGroup)View.inflate(
			context, R.layout.layer_ptz_preset, null);

		ptzFunctionLayer.addView( presetParent);

		NumberPicker hundreds = presetParent.findViewById( R.id.preset_num_1_input);
		NumberPicker tens = presetParent.findViewById( R.id.preset_num_2_input);
		NumberPicker ones = presetParent.findViewById( R.id.preset_num_3_input);

		// The ones and tens pickers run from 0 to 9; the hundreds picker runs from 0 to 5.
		hundreds.setMinValue( 0);
		tens.setMinValue( 0);
		ones.setMinValue( 0);

		hundreds.setMaxValue( 5);
		tens.setMaxValue( 9);
		ones.setMaxValue( 9);

		int textColor = UiCompat.getCompatColor( context, R.color.play_control_text_idle);
		tintPicker( hundreds, textColor);
		tintPicker( tens, textColor);
		tintPicker( ones, textColor);

		// Picker values 0 to 5 are shown as 0, 1, 2, 0, 1, 2, matching the value % 3 used in the
		// preset handlers.
		hundreds.setDisplayedValues( new String[]{ "0", "1", "2", "0", "1", "2"});

		Button button = presetParent.findViewById( R.id.preset_set_btn);
		button.setText( Localizer.translate( "l10n_ptz_set"));
		button.setOnClickListener( v -> onPresetSetClick( hundreds, tens, ones, v));

		Button deleteButton = presetParent.findViewById( R.id.preset_del_btn);
		deleteButton.setText( Localizer.translate( "l10n_ptz_delete"));
		deleteButton.setOnClickListener( v -> onPresetDeleteClick( hundreds, tens, ones, v));

		Button callButton = presetParent.findViewById( R.id.preset_call_btn);
		callButton.setText( Localizer.translate( "l10n_ptz_call"));
		callButton.setOnClickListener( v -> onPresetCallClick( hundreds, tens, ones, v));
	}

	/**
	 * Toggles between live and playback. Recording, audio, talk and the running show are stopped
	 * first, and the target mode is connected if needed.
	 */
	private void onLiveButtonClick( View view) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null) {
			Log.v( TAG, "No device info");
			return;
		}

		if( !checkNetworkConnected()) {
			Log.v( TAG, "No network connection");
			return;
		}

		if( LogConfig.verbose) {
			Log.v( TAG, (playDateTime == null ? "Play" : "Live") + " button activated");
		}

		if( recordDir != null) {
			stopRecording();
		}

		// -1 is passed to setSpeakerChannel and talk is turned off before the mode changes.
		setSpeakerChannel( -1);
		setAudioTalk( false);

		draClient.stopShow( info);

		retryCount = 0;

		// From live, playback opens the calendar. If playback is not connected yet, the connect is
		// started and onConnected opens the calendar later through pendingPlayShow.
		if( playDateTime == null) {
			/* switch to playback */
			if( !info.playConnected) {
				pendingPlayShow = true;
				connectDevice( info, false, true);
			} else {
				startPlaybackSearch();
			}
		} else {
			/* switch to the live stream */
			if( !isLiveDate()) {
				// For a past date the timeline is reset and the search reloaded while playDateTime
				// is still set; the next line then switches to live.
				refreshPlaybackTimeline();
			}

			playDateTime = null;
			if( !info.liveConnected) {
				connectDevice( info, true, false);
			} else {
				startStreamForDevice();
			}
		}
	}

	/**
	 * Adds the speed panel. The seek bar is 0-based and the speed 1-based, so progress 4 means
	 * speed 5, and every change is saved for the current channel.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void showPtzSpeedPanel() {
		ViewGroup layer = (ViewGroup) View.inflate(
			getBaseContext(), R.layout.layer_ptz_speed, null);

		ptzFunctionLayer.addView( layer);

		TextView speedInfo = layer.findViewById( R.id.ptz_speed_text);
		speedInfo.setText( Localizer.translateFormat( "l10n_ptz_speed_text", ptzSpeed));

		SeekBar seeker = layer.findViewById( R.id.ptz_speed_seeker);
		// The seek bar is set from the current speed before its listener is attached.
		seeker.setProgress( ptzSpeed - 1);
		seeker.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser) {
				ptzSpeed = progress + 1;

				speedInfo.setText( Localizer.translateFormat( "l10n_ptz_speed_text", ptzSpeed));

				savePtzSpeed();
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch( SeekBar seekBar) {}
		});

		// onSpeedTouch keeps the surrounding scroll view from taking over the drag.
		seeker.setOnTouchListener( this::onSpeedTouch);
	}

	private void onBackClick( View view) {
		finish();
	}

	/**
	 * Adds the plus and minus panel used for zoom, focus and iris. Pressing sends the command for
	 * the open panel and releasing sends the stop command.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void showPtzPlusMinusPanel() {
		ViewGroup layer = (ViewGroup)View.inflate(
			getBaseContext(), R.layout.layer_ptz_plus_minus, null);

		ptzFunctionLayer.addView( layer);

		ImageButton plusButton = layer.findViewById( R.id.plus_btn);
		// Touch listeners are used instead of clicks so the command runs for as long as the button
		// is held.
		plusButton.setOnTouchListener( this::onPlusTouch);

		ImageButton minusButton = layer.findViewById( R.id.minus_btn);
		minusButton.setOnTouchListener( this::onMinusTouch);
	}

	private void onControlScrollChanged( View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		scheduleAutoHide();
	}

	/**
	 * Shows channels in the split grid, reusing an existing grid module or copying state into a
	 * new one. A count of 0 or less keeps the division copied from the old module.
	 */
	private void switchToSplitView( int channelCount) {
		RenderModule src = renderView.getRenderModule();
		multiChannelMode = false;

		if( src instanceof GridPanHandler) {
			src.setDivideMode( channelCount);
			src.applyLayout( true, false);
		} else {
			RenderModule module = new GridPanHandler();
			if( src != null) {
				module.copyStateFrom( src);
			}

			// Callers pass a negated lastDivideMode, so a count of 0 or less keeps the copied
			// division.
			if( channelCount > 0) {
				module.setDivideMode( channelCount);
			}

			renderView.setRenderModule( module);
		}

		renderView.setHighResChannel( -1);
		renderView.requestRender();
	}

	private boolean onControlTouch( View view, MotionEvent event) {
		scheduleAutoHide();
		return false;
	}

	/**
	 * Forwards the requested audio channel to the device and mirrors whether one is forced on the
	 * bar and overlay buttons. onPause and onLiveButtonClick pass -1.
	 */
	private void setSpeakerChannel( int channelIndex) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null) {
			return;
		}

		draClient.toggleAudio( info, channelIndex);

		// The button state follows audioChannel after the request; above -1 means a forced audio
		// channel.
		boolean isAudioChannelForced = info.audioChannel > -1;

		speakerButton.setSelected( isAudioChannelForced);
		overlayButton.setButtonSelected( ACTION_SPEAKER, isAudioChannelForced);
	}

	/**
	 * Buttons without an integer tag, such as the OSD button, are ignored here.
	 */
	private void onControlClick( View view) {
		Integer pid = (Integer)view.getTag();
		if( pid != null) {
			onControlAction( pid);
		}
	}

	/**
	 * Starts or stops sending microphone audio to the current channel. Each chunk from the
	 * recorder goes to requestDvrTalk with its byte count. The ABC button is re-evaluated because
	 * it is not allowed while talking.
	 */
	private void setAudioTalk( boolean toTalk) {
		audioTalking = toTalk;

		if( toTalk) {
			// The recorder is started with 8000 and 1024 as arguments; each callback forwards its
			// data to the channel shown at that moment.
			audioRecorder.start( 8000, 1024, new AudioRecorder.DataCallback() {
				@Override
				public void onAudioData( byte[] data, int count) {
					ConnectionConfig info = PlaylistStore.getCurrent();
					draClient.requestDvrTalk( info, renderView.getCurrentChannel(), data, count);
				}

				@Override
				public void onAudioError( int code) {
					Log.e( TAG, "Audio read error: " + code);
				}
			});
		} else {
			audioRecorder.stop();
		}

		/* The talk button stays disabled for a while after each change. */
		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo != null
			&& currentInfo.abcChannel > -1) {
			lastSpeakTime = System.currentTimeMillis();
			mainHandler.sendEmptyMessageDelayed( HANDLE_TALK_DELAY, 3000);
			talkButton.setEnabled( false);
		}

		talkButton.setSelected( audioTalking);
		if( abcButton != null) {
			abcButton.setEnabled( canEnableAudioTalk( true));
		}
	}

	private void onDivideScrollChanged( View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		scheduleAutoHide();
	}

	/**
	 * The POS marker setting is also stored in the device's enableRelay flag, which onConnecting
	 * copies back into markersEnabled on the next connect.
	 */
	private void setPosEnabled( boolean isChecked) {
		renderView.markersEnabled = isChecked;
		renderView.requestRender();

		posButton.setSelected( isChecked);
		overlayButton.setButtonSelected( ACTION_POS, isChecked);

		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info != null) {
			info.enableRelay = isChecked;
		}
	}

	/**
	 * Handles a division button, whose tag is the division count with 1 meaning the full view. In
	 * PTZ mode the click only restarts the auto-hide timer. Any change ends a running recording
	 * and restarts the stream.
	 */
	private void onChannelClick( View view) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| (!info.liveConnected && !info.playConnected)) {
			Log.v( TAG, "Device not connected");
			return;
		}

		int newMode = (Integer)view.getTag();
		scheduleAutoHide();

		// Checked after scheduleAutoHide, so the click still restarts the timer.
		if( renderView.isPtzMode()) {
			return;
		}

		if( recordDir != null) {
			stopRecording();
		}

		RenderModule module = renderView.getRenderModule();
		if( module != null) {
			int count = module.getDivideMode();
			if( module instanceof ZoomPanHandler) {
				count = 1;
			}

			// Tapping the selected division: from the grid it goes to the multi-channel layout
			// with the same count; from a multi-channel or full view in portrait it goes to the
			// split view, with 2 when the count is 4 or more, else 1. In landscape nothing
			// changes.
			if( count == newMode) {
				int orientation = getResources().getConfiguration().orientation;
				if( module instanceof GridPanHandler) {
					setMultiChannelLayout( newMode);
				} else if( orientation != Configuration.ORIENTATION_LANDSCAPE) {
					// Example: a four-division multi-channel view tapped again in portrait becomes
					// a split view with mode 2.
					switchToSplitView( count >= 4 ? 2 : 1);
				}
			} else if( newMode == 1) {
				switchToChannel( renderView.getCurrentChannel());
			} else {
				setMultiChannelLayout( newMode);
			}

			startCurrentStream();
		}
	}

	/**
	 * Opens the calendar to pick a playback date. It needs a playback connection and stops the
	 * running show, any recording and PTZ first. The callbacks decide whether playback, the record
	 * picker or the previous stream follows.
	 */
	private void startPlaybackSearch() {
		if( playbackSearcher != null) {
			return;
		}

		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| !info.playConnected
		) {
			Log.v( TAG, "Device not connected?");
			return;
		}

		// Refreshes the time fields from the timeline so the calendar opens on the date being
		// played.
		if( playDateTime != null) {
			timelineView.getTimeFields( playDateTime);
		}

		int[] selectedDate = playDateTime;
		if( selectedDate == null) {
			selectedDate = DsConverter.toDateFields( false, System.currentTimeMillis());
		}

		if( recordDir != null) {
			stopRecording();
		}

		draClient.stopShow( info);
		setPtzMode( false);

		// Only one calendar can be open, since the method returns early while playbackSearcher is
		// set.
		playbackSearcher = new CalendarPickerDialog(
			this, selectedDate, new CalendarPickerDialog.PickerCallback() {
			// Cancelling after the activity is destroyed only dismisses the dialog.
			@Override
			public void onCancelled() {
				if( isDestroyed()) {
					playbackSearcher.dismiss( null);
					playbackSearcher = null;
					return;
				}

				// Cancelling before any stream was started leaves the screen, since there is
				// nothing to return to.
				if( !liveStarted) {
					finish();
					return;
				}

				startStreamForDevice();

				playbackSearcher.dismiss( ExternalView.this);
				playbackSearcher = null;
			}

			// Confirming a date with records sets the new play date at normal speed from the first
			// record. With more than one record a picker is shown; otherwise the timeline is
			// refreshed, and the stream restarts once the search results arrive in
			// onStreamStopped.
			@Override
			public void onConfirmed( int[] playCalendar, int records) {
				if( isDestroyed()) {
					playbackSearcher.dismiss( null);
					playbackSearcher = null;
					return;
				}

				// No records keeps the calendar open, so the user can pick another date.
				if( records < 1) {
					DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_no_record_data"), Toast.LENGTH_SHORT);
					return;
				}

				if( playCalendar != null) {
					playDateTime = playCalendar;
					recordIndex = 0;
					playSpeed = 1.0f;

					// With several records the picker sets recordIndex before the timeline
					// refresh.
					if( records > 1) {
						showRecordPicker( records);
					} else {
						refreshPlaybackTimeline();
					}
				} else {
					startStreamForDevice();
				}

				playbackSearcher.dismiss( ExternalView.this);
				playbackSearcher = null;
			}
		});
	}

	/**
	 * Handles a split-view button whose tag is the division count. The view switches only when
	 * that count differs from the current one, with the full view counting as 1.
	 */
	private void onSplitClick( View view) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| (!info.liveConnected && !info.playConnected)) {
			Log.v( TAG, "Device not connected");
			return;
		}

		int newMode = (Integer)view.getTag();
		scheduleAutoHide();

		if( renderView.isPtzMode()) {
			return;
		}

		RenderModule module = renderView.getRenderModule();
		if( module != null) {
			int channels = module.getDivideMode();
			// Example: in the full view, tapping 1 does nothing, while tapping 2 switches to a
			// split view with mode 2.
			if( (module instanceof ZoomPanHandler ? 1 : channels) != newMode) {
				switchToSplitView( newMode);
				startCurrentStream();
			}
		}
	}

	/**
	 * Shows an empty view: no channels in the render view or timeline, and the disconnect overlay
	 * with its reconnect button.
	 */
	private void clearChannels() {
		renderView.setChannelCount( 0);
		timelineView.setChannelCount( 0);
		timelineView.reset();
		timelineView.invalidate();

		disconnectMessageLayer.setVisibility( View.VISIBLE);
	}

	/**
	 * Handles an alarm output button; its tag is the output index.
	 */
	private void onAlarmClick( View view) {
		int alarmIndex = (Integer)view.getTag();
		scheduleAutoHide();

		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null
			|| !currentInfo.liveConnected) {
			Log.v( TAG, "Device not connected");
			return;
		}

		// Each alarm is one bit of alarmOutputMask. Example: index 2 gives bit 4; with alarmOutputMask 1
		// the request turns it on and the mask becomes 5, and a second click turns it off again. The
		// local mask is updated right after the request, without waiting for a reply.
		int bit = 1 << alarmIndex;
		int state = currentInfo.alarmOutputMask & bit;
		draClient.setAlarm( currentInfo, bit, state == 0);
		if( state == 0) {
			currentInfo.alarmOutputMask = bit | currentInfo.alarmOutputMask;
		} else {
			currentInfo.alarmOutputMask = bit ^ currentInfo.alarmOutputMask;
		}

		// Passing the current panel flag only refreshes the button selection from the updated
		// mask, without rebuilding the buttons.
		setAlarmMode( alarmPanelShown);
	}

	/**
	 * Asks for the login the device lacks. The dialog cannot be cancelled by touching outside; OK
	 * stores the entries and reconnects, and Cancel clears the channels.
	 */
	private void showLoginDialog( ConnectionConfig info) {
		View view = View.inflate( getBaseContext(), R.layout.popup_login, null);
		EditText loginId = view.findViewById( R.id.id_input);
		EditText passwd = view.findViewById( R.id.pw_input);

		loginId.setHint( Localizer.translate( "l10n_id"));
		passwd.setHint( Localizer.translate( "l10n_password"));

		if( alertDialog != null) {
			alertDialog.dismiss();
		}

		// info is captured in the OK handler, so the credentials go to the device that asked for
		// them.
		alertDialog = new AlertDialog.Builder( this)
			.setTitle( info.name)
			.setMessage( Localizer.translate( "l10n_input_id_and_password"))
			.setView( view)
			.setPositiveButton( Localizer.translate( "l10n_okay"), ( dlg, i) -> onLoginConfirmed( info, loginId, passwd, dlg, i))
			.setNegativeButton( Localizer.translate( "l10n_cancel"), this::onLoginCancelled)
			.setCancelable( false)
			.show();
	}

	/**
	 * Handles an audio back channel button, whose tag is the channel index. Clicks within 900 ms
	 * of the last switch are ignored.
	 */
	private void onAudioClick( View view) {
		int channelIndex = (Integer)view.getTag();
		scheduleAutoHide();

		// Example: a click 850 ms after the last switch gives 850 + 100 = 950, which is not above
		// 1000, so it is ignored.
		boolean isReady = (System.currentTimeMillis() - lastChannelSwitchTime + 100 > 1000);
		if( !isReady) {
			Log.v( TAG, "Audio back channel select protected");
			return;
		}

		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null
			|| !currentInfo.liveConnected) {
			Log.v( TAG, "Device not connected");
			return;
		}

		lastChannelSwitchTime = System.currentTimeMillis();

		// The panel is rebuilt at once, and its buttons come back disabled because
		// lastChannelSwitchTime was just updated. A later rebuild, such as the one in
		// onAbcUpdated, enables them once the window has passed.
		setAudioBackChannelMode( audioBackChannelMode);
		mainHandler.sendEmptyMessageDelayed( HANDLE_AUDIO_CHANNEL_DELAY, 1000);

		// Tapping another channel moves the back channel there; tapping the active one removes it.
		if( currentInfo.abcChannel != channelIndex) {
			draClient.setAbc( currentInfo, channelIndex);
		} else {
			draClient.removeAbc( currentInfo, channelIndex);
		}
	}

	/**
	 * Slides both panels open or closed in 150 ms and saves the new state. Both auto-hide timers
	 * are cancelled first; the animation end listener and scheduleAutoHide set up the next one.
	 */
	private void setControlPanelOpen( boolean isOpen) {
		mainHandler.removeMessages( HANDLE_AUTOHIDE_MENU);
		mainHandler.removeMessages( HANDLE_AUTOHIDE_CTRL);

		controlPanelOpen = isOpen;

		menuRaiseDownButton.setSelected( isOpen);

		// The state is saved as playControlOpen, which initBottomControls and the first layout
		// pass read back.
		Context context = getBaseContext();
		if( context != null) {
			SettingsPrefs.getSettings( context).edit()
				.putBoolean( "playControlOpen", isOpen)
				.apply()
			;
		}

		// Attached to the bottom panel's animation only. When it ends, an open panel asks for a
		// new layout and a closed one schedules the 3-second fade.
		Animator.AnimatorListener animRemover = new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd( Animator animation) {
				if( controlPanelOpen) {
					upperControlLayer.requestLayout();
					bottomControlLayer.requestLayout();
				} else {
					mainHandler.sendEmptyMessageDelayed( HANDLE_AUTOHIDE_CTRL, 3000);
				}
			}

			@Override	public void onAnimationCancel( Animator animation) { }
			@Override	public void onAnimationRepeat( Animator animation) { }
			@Override	public void onAnimationStart( Animator animation) { }
		};

		if( isOpen) {
			DecelerateInterpolator i = new DecelerateInterpolator();

			upperControlLayer.animate()
				.translationY( 0)
				.setDuration( 150)
				.setInterpolator( i)
				.start()
			;

			// Same offset as layoutControlPanels: in live mode the bottom panel is shifted down by
			// the timeline height.
			float limit = playDateTime == null ? timelineControlLayer.getHeight() : 0.0f;

			bottomControlLayer.animate()
				.alpha( 1)
				.translationY( limit)
				.setDuration( 150)
				.setInterpolator( i)
				.setListener( animRemover)
				.start()
			;

			if( LogConfig.verbose) {
				Log.i( TAG, "timeline resume by overlay menu");
			}

			timelineView.invalidate();

			// Opening starts the timer that will close the panel again unless the pin is set.
			scheduleAutoHide();
		} else {
			AccelerateInterpolator i = new AccelerateInterpolator();
			upperControlLayer.animate()
				.translationY( -upperControlLayer.getHeight())
				.setDuration( 150)
				.setInterpolator( i)
				.start()
			;

			// Closing leaves the handle showing, so the panel can be pulled back up.
			bottomControlLayer.animate()
				.translationY( bottomControlLayer.getHeight() - bottomMenuHandle.getHeight())
				.setDuration( 150)
				.setInterpolator( i)
				.setListener( animRemover)
				.start()
			;
		}
	}

	/**
	 * Manual reconnect resets retries and connects in the mode matching playDateTime.
	 */
	private void onReconnectClick( View view) {
		retryCount = 0;
		hideDisconnectMessage();

		ConnectionConfig info = PlaylistStore.getCurrent();
		connectDevice( info, playDateTime == null, playDateTime != null);
	}

	/**
	 * Lists the day's records with 1-based labels; selecting one sets the 0-based recordIndex.
	 * Cancelling falls back to the first record.
	 */
	private void showRecordPicker( int records) {
		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(
			context,
			R.layout.item_simple_text
		);

		for( int i = 0; i < records; i++) {
			// Labels count from 1, so the item labelled 2 gives position 1.
			String text = Localizer.translate( "l10n_record_index") + " " + (i + 1);
			adapter.add( text);
		}

		ListView list = new ListView( this);
		list.setAdapter( adapter);
		list.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
		list.setSelector( R.color.list_selector);
		list.setOnItemClickListener( this::onRecordIndexSelected);

		channelDialog = new AlertDialog.Builder( this)
			.setView( list)
			.setOnCancelListener( this::onRecordIndexCancelled)
			.setCancelable( true)
			.show()
		;
	}

	/**
	 * Opening the overlay restarts the timer; OverlayActionListener then cancels it while the
	 * overlay stays open.
	 */
	private void onMoreClick( View view) {
		overlayButton.expand();
		scheduleAutoHide();
	}

	/**
	 * The dialog cannot be cancelled; OK asks the storage helper for folder access, and the result
	 * comes back in onActivityResult.
	 */
	private void showStoragePermissionDialog() {
		new AlertDialog.Builder( this)
			.setTitle( Localizer.translate( "l10n_permission_title"))
			.setMessage( Localizer.translate( "l10n_permission_saf"))
			.setPositiveButton( Localizer.translate( "l10n_okay"), this::onStoragePermissionConfirmed)
			.setCancelable( false)
			.show();
	}

	/**
	 * Steps the rewind speed: any speed above -2, including normal, pause and -1, jumps to -2,
	 * then each press doubles it to -4, -8, -16 and -32, where it stays. Not allowed while
	 * recording.
	 */
	private void onFastRewindClick( View view) {
		scheduleAutoHide();

		// Recording only runs forward; startRecording also switches a rewinding playback back to
		// normal before it starts.
		if( recordDir != null) {
			DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
			return;
		}

		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null
			|| !currentInfo.playConnected) {
			Log.v( TAG, "Device not connected");
			return;
		}

		// Example: from -16 the speed doubles to -32; a further press leaves it at -32 and the
		// toast shows -32x.
		if( playSpeed > -2.0f) {
			playSpeed = -2.0f;
		} else
		if( playSpeed > -32.0f) {
			playSpeed *= 2.0f;
		}

		showToast( String.format( Locale.getDefault(), "%.0fx", playSpeed));

		draClient.setPlayRate( currentInfo, playSpeed);
		setSpeedButtonStates();
	}

	/**
	 * Shows a short message over the video for 1 second; a null message fades the text out over
	 * 200 ms.
	 */
	private void showToast( String message) {
		// Null comes from the HANDLE_AUTOHIDE_TOAST message posted below.
		if( message == null) {
			toastText.animate()
				.alpha( 0)
				.setDuration( 200)
				.setListener( new Animator.AnimatorListener() {
					@Override
					public void onAnimationEnd( Animator animation) {
						toastText.setVisibility( View.INVISIBLE);
					}

					@Override	public void onAnimationCancel( Animator animation) { }
					@Override	public void onAnimationRepeat( Animator animation) { }
					@Override	public void onAnimationStart( Animator animation) { }
				})
				.start();
			return;
		}

		// A fade still running from the last message is cancelled, and the alpha is reset before
		// the new text is shown.
		toastText.animate().cancel();

		toastText.setAlpha( 1);
		toastText.setText( message);
		toastText.setVisibility( View.VISIBLE);

		// Each new message restarts the 1-second timer, so quick messages keep the text on screen.
		mainHandler.removeMessages( HANDLE_AUTOHIDE_TOAST);
		mainHandler.sendEmptyMessageDelayed( HANDLE_AUTOHIDE_TOAST, 1000);
	}

	/**
	 * Sets normal-speed rewind; like fast rewind it is blocked while recording.
	 */
	private void onRewindClick( View view) {
		scheduleAutoHide();

		if( recordDir != null) {
			DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
			return;
		}

		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null
			|| !currentInfo.playConnected) {
			Log.v( TAG, "Device not connected");
			return;
		}

		playSpeed = -1.0f;

		showToast( String.format( Locale.getDefault(), "%.0fx", playSpeed));

		draClient.setPlayRate( currentInfo, playSpeed);
		setSpeedButtonStates();
	}

	/**
	 * Switches the screen to live mode and requests the live stream for the given channel flags.
	 * The play date is cleared, the live control set built and the bottom panel placed for live.
	 */
	private void startLiveStream( int highChannelFlag, int lowChannelFlag) {
		if( LogConfig.verbose) {
			Log.v( TAG, "Start live stream: " + highChannelFlag + ", " + lowChannelFlag);
		}

		liveStarted = true;
		playDateTime = null;
		updateDateLabel();
		setPlayMode( 0);
		updateButtonStates( true);

		// The timeline keeps the same channel mask as the stream even though it is hidden in live
		// mode.
		timelineView.visibleChannelMask = highChannelFlag | lowChannelFlag;
		// 24:00:00 puts the cursor at the end of the day.
		timelineView.setTime( 24, 0, 0);

		moreButton.setVisibility( View.GONE);
		functionLayer.setVisibility( View.VISIBLE);
		ptzControlLayer.setVisibility( View.GONE);

		controlLiveButton.setText( Localizer.translate( "l10n_playback"));
		liveButton.setText( Localizer.translate( "l10n_playback"));

		setControlPanelOpen( controlPanelOpen);

		ConnectionConfig info = PlaylistStore.getCurrent();
		draClient.showLive( info, highChannelFlag, lowChannelFlag);

		// The LIVE toast appears only when some channel is requested in the low stream.
		if( lowChannelFlag != 0) {
			showToast( "LIVE");
		}
	}

	/**
	 * Sets the rate to 0, which also makes seekPlaybackTime resume at normal speed after a seek.
	 */
	private void onPauseClick( View view) {
		scheduleAutoHide();

		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null
			|| !currentInfo.playConnected) {
			Log.v( TAG, "Device not connected");
			return;
		}

		playSpeed = 0.0f;

		showToast( "\u275a\u275a");

		draClient.setPlayRate( currentInfo, playSpeed);
		setSpeedButtonStates();
	}

	/**
	 * Starts the stream for the current mode after a connect, a search result or a cancelled
	 * dialog. It does nothing while a live or playback request is already running.
	 */
	private void startStreamForDevice() {
		ConnectionConfig info = PlaylistStore.getCurrent();
		// liveRequested and playbackRequested keep a second start from being sent while one is
		// under way.
		if( info == null
			|| info.liveRequested
			|| info.playbackRequested) {
			return;
		}

		if( recordDir != null) {
			stopRecording();
		}

		if( playDateTime == null) {
			if( info.liveConnected) {
				int channelCount = info.getChannelCount();
				loadChannelNames( channelCount);
				renderView.setSort( info);
				renderView.setChannelCount( channelCount);
				timelineView.setChannelCount( channelCount);

				// A channel chosen by the intent or a push message is shown full size before the
				// stream starts.
				if( selectedIndex > -1) {
					switchToChannel( selectedIndex);
				}

				startLiveStream( renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
			}
		} else if( info.playConnected) {
			int channelCount = info.getChannelCount();
			loadChannelNames( channelCount);
			renderView.setSort( info);
			renderView.setChannelCount( channelCount);
			timelineView.setChannelCount( channelCount);
			timelineView.invalidate();

			if( selectedIndex > -1) {
				switchToChannel( selectedIndex);
			}

			startPlayback( renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
		}
	}

	/**
	 * Back to normal forward speed; startRecording also calls this through performClick when
	 * playback is rewinding.
	 */
	private void onPlayClick( View view) {
		scheduleAutoHide();

		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null
			|| !currentInfo.playConnected) {
			Log.v( TAG, "Device not connected");
			return;
		}

		playSpeed = 1.0f;

		showToast( String.format( Locale.getDefault(), "%.0fx", playSpeed));

		draClient.setPlayRate( currentInfo, playSpeed);
		setSpeedButtonStates();
	}

	/**
	 * Switches the screen to playback at playDateTime, which must be set because its time fields
	 * are read here. Recording, PTZ and talk are stopped and the playback control set is built
	 * before the request, which passes the current playSpeed.
	 */
	private void startPlayback( int highChannelFlag, int lowChannelFlag) {
		if( recordDir != null) {
			stopRecording();
		}

		liveStarted = true;
		// The transport buttons are updated first so they match the speed sent below.
		setSpeedButtonStates();
		setPtzMode( false);
		setAudioTalk( false);
		setPlayMode( 1);
		updateButtonStates( true);

		timelineControlLayer.setVisibility( View.VISIBLE);
		timelineView.setVisibility( View.VISIBLE);
		timelineView.visibleChannelMask = highChannelFlag | lowChannelFlag;
		// The timeline starts at the requested time; after that, frames with valid timestamps move
		// it.
		timelineView.setTime( playDateTime[3], playDateTime[4], playDateTime[5]);
		timelineView.invalidate();

		// The more button is shown only if initOverlayMenu left some overlay buttons.
		if( overlayButton.getButtonCount() > 0) {
			moreButton.setVisibility( View.VISIBLE);
		}

		functionLayer.setVisibility( View.GONE);
		ptzControlLayer.setVisibility( View.GONE);

		controlLiveButton.setText( Localizer.translate( "l10n_live"));
		liveButton.setText( Localizer.translate( "l10n_live"));

		setControlPanelOpen( controlPanelOpen);

		ConnectionConfig info = PlaylistStore.getCurrent();
		draClient.showPlayback( info, highChannelFlag, lowChannelFlag, playDateTime, playSpeed);

		// As in live mode, the toast appears only when low-stream channels are requested; here it
		// shows the start time.
		if( lowChannelFlag > 0) {
			showToast( String.format( Locale.getDefault(), "%02d:%02d:%02d", playDateTime[3], playDateTime[4], playDateTime[5]));
		}
	}

	/**
	 * Steps the forward speed: anything below 2, including pause and rewind, jumps to 2, then each
	 * press doubles it to 4, 8, 16 and 32, where it stays.
	 */
	private void onFastForwardClick( View view) {
		scheduleAutoHide();

		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null
			|| !currentInfo.playConnected) {
			Log.v( TAG, "Device not connected");
			return;
		}

		// Example: from 1 the speed becomes 2 and the toast shows 2x; from 16 it becomes 32.
		if( playSpeed < 2.0f) {
			playSpeed = 2.0f;
		} else
		if( playSpeed < 32.0f) {
			playSpeed *= 2.0f;
		}

		showToast( String.format( Locale.getDefault(), "%.0fx", playSpeed));

		draClient.setPlayRate( currentInfo, playSpeed);
		setSpeedButtonStates();
	}

	/**
	 * Starts a local recording into a new temporary folder, as a live or playback backup depending
	 * on playDateTime. While recordDir is set the timeline ignores touches.
	 */
	private void startRecording() {
		long capacity = FileUtils.getAvailableStorage();
		// Below the minimum free space the previous alert is replaced with a warning and nothing
		// starts.
		if( capacity < MINIMUM_CAPACITY) {
			Log.w( TAG, "Not enough space for recording: " + capacity + " byte(s)");
			if( alertDialog != null) {
				alertDialog.dismiss();
			}

			alertDialog = showAlert( Localizer.translate( "l10n_warning"), Localizer.translate( "l10n_not_enough_space"));
			return;
		}

		// Without an external cache directory the method returns quietly, with recordDir still
		// null.
		File dir = getExternalCacheDir();
		if( dir == null
			|| !dir.exists()
		) {
			return;
		}

		long now = System.currentTimeMillis();
		// The folder is named by the start time in milliseconds, so each recording gets its own
		// folder.
		recordDir = dir.getAbsolutePath() + File.separator + now;

		File saveFolder = new File( recordDir);
		if( !saveFolder.exists()) {
			if( !saveFolder.mkdirs()) {
				Log.e( TAG, "Failed to create save folder");
				recordDir = null;
				return;
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "Create new save folder");
			}
		}

		boolean isOk;
		ConnectionConfig currentInfo = PlaylistStore.getCurrent();

		if( playDateTime == null) {
			isOk = draClient.startLiveBackup( currentInfo, recordDir);
		} else {
			/* Backup is recorded forward only. */
			if( playSpeed < 0.0f) {
				playButton.performClick();
			}
			isOk = draClient.startPlayBackup( currentInfo, recordDir);
		}

		// On failure recordDir is cleared again and the buttons show recording off.
		if( isOk) {
			recordButton.setSelected( true);
			overlayButton.setButtonSelected( ACTION_RECORD, true);
		} else {
			recordDir = null;
			recordButton.setSelected( false);
			overlayButton.setButtonSelected( ACTION_RECORD, false);
		}

		// Touch seeking is disabled while recording; onRecordFinished enables it again.
		timelineView.interactive = recordDir == null;
	}

	private void onPanelToggleClick( View view) {
		setControlPanelOpen( !controlPanelOpen);
	}

	/**
	 * Only asks the device to stop the backup and shows the saving progress. onAudioChanged then
	 * queues saveRecordedFiles, and onRecordFinished clears recordDir. Calling it again meanwhile
	 * sends another stop request.
	 */
	private void stopRecording() {
		if( recordDir == null) {
			return;
		}

		// The progress text is reset because saveRecordedFiles adds counts to it.
		recordProgressText.setText( Localizer.translate( "l10n_save_record_file"));
		recordingProgressLayer.setVisibility( View.VISIBLE);

		ConnectionConfig currentInfo = PlaylistStore.getCurrent();

		// The stop call must match the backup started, which depends on playDateTime.
		if( playDateTime == null) {
			draClient.stopLiveBackup( currentInfo);
		} else {
			draClient.stopPlayBackup( currentInfo);
		}
	}

	/**
	 * Saves the pin as playControlPin and restarts the auto-hide timer in the new mode.
	 */
	private void onLockChanged( SharedPreferences shared, CompoundButton view, boolean isChecked) {
		shared.edit()
			.putBoolean( "playControlPin", isChecked)
			.apply()
		;

		scheduleAutoHide();
	}

	/**
	 * Switches between scale types 3 and 0 and mirrors the result on the bar and overlay buttons.
	 * Unlike the OSD setting, the choice is not saved.
	 */
	private void toggleStretch() {
		if( renderView.getScaleType() == 3) {
			renderView.setScaleType( 0);
			overlayButton.setButtonSelected( ACTION_STRETCH, false);
			stretchButton.setSelected( false);
		} else {
			renderView.setScaleType( 3);
			overlayButton.setButtonSelected( ACTION_STRETCH, true);
			stretchButton.setSelected( true);
		}
	}

	/**
	 * Sends the set-preset command for the number in the pickers; it needs a live connection.
	 */
	private void onPresetSetClick( NumberPicker hundreds, NumberPicker tens, NumberPicker ones, View view) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| !info.liveConnected) {
			return;
		}

		// Preset numbers are 1-based in the pickers and 0-based in the command. Example: hundreds
		// picker value 4 (shown as 1), tens 2 and ones 5 give 100 + 20 + 5 - 1 = 124; all zeros
		// give -1, which is ignored.
		int index = hundreds.getValue() % 3 * 100 + tens.getValue() * 10 + ones.getValue() - 1;
		if( index < 0) {
			return;
		}

		draClient.controlPtz( info, renderView.getCurrentChannel(), 23, index);
	}

	/**
	 * Saves a snapshot of each visible channel. Before Android 10 it first asks for the storage
	 * permission; from Android 10 it needs a valid storage folder or asks for one.
	 */
	private void captureImage() {
		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		StorageHelper storage = PlaylistStore.getThumbnailCache( context);

		SpriteState[] states = renderView.getVisibleChannels();
		if( states == null) {
			Log.w( TAG, "No frame for capture");
			DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_no_frame_data"), Toast.LENGTH_SHORT);
			return;
		}

		recordAfterPermission = false;
		// The permission path continues in onPermissionResult, which reads the visible channels
		// again at that time.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			requestPermission( "android.permission.WRITE_EXTERNAL_STORAGE", Localizer.translate( "l10n_permission_desc_capture"), "permissionStorage");
		} else if( storage.isWorkingDirectoryValid()) {
			captureProgressText.setText( Localizer.translate( "l10n_save_capture_file"));
			captureProgressLayer.setVisibility( View.VISIBLE);

			// The channel states are passed to the worker thread, where handleCaptureFrames writes
			// the files.
			sendWorkerMessageArgs( HANDLE_CAPTURE, 0, 0, states);
		} else {
			showStoragePermissionDialog();
		}
	}

	/**
	 * Same preset number as onPresetSetClick, sent with the delete command.
	 */
	private void onPresetDeleteClick( NumberPicker hundreds, NumberPicker tens, NumberPicker ones, View view) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| !info.liveConnected) {
			return;
		}

		int index = hundreds.getValue() % 3 * 100 + tens.getValue() * 10 + ones.getValue() - 1;
		if( index < 0) {
			return;
		}

		draClient.controlPtz( info, renderView.getCurrentChannel(), 24, index);
	}

	/**
	 * Same permission and folder checks as captureImage, but with recordAfterPermission set so
	 * granting access starts recording.
	 */
	private void startRecordingFlow() {
		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		StorageHelper storage = PlaylistStore.getThumbnailCache( context);

		// Set before any request so onPermissionResult and onActivityResult know to resume
		// recording.
		recordAfterPermission = true;
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			requestPermission( "android.permission.WRITE_EXTERNAL_STORAGE", Localizer.translate( "l10n_permission_desc_recording"), "permissionStorage");
		} else if( storage.isWorkingDirectoryValid()) {
			startRecording();
		} else {
			showStoragePermissionDialog();
		}
	}

	/**
	 * Same preset number as onPresetSetClick, sent with the call command.
	 */
	private void onPresetCallClick( NumberPicker hundreds, NumberPicker tens, NumberPicker ones, View view) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| !info.liveConnected) {
			return;
		}

		int index = hundreds.getValue() % 3 * 100 + tens.getValue() * 10 + ones.getValue() - 1;
		if( index < 0) {
			return;
		}

		draClient.controlPtz( info, renderView.getCurrentChannel(), 25, index);
	}

	/**
	 * The result comes back in onPermissionResult, which starts talking if it was granted.
	 */
	private void requestAudioPermission() {
		requestPermission( "android.permission.RECORD_AUDIO", Localizer.translate( "l10n_permission_desc_audio"), "permissionAudio");
	}

	/**
	 * Keeps the horizontal scroll view from taking the speed bar's drag between down and up.
	 */
	private boolean onSpeedTouch( View view, MotionEvent event) {
		switch( event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scrollView.requestDisallowInterceptTouchEvent( true);
				break;

			case MotionEvent.ACTION_UP:
				scrollView.requestDisallowInterceptTouchEvent( false);
				break;
		}

		// The event is still passed to the seek bar so it keeps working.
		return view.onTouchEvent( event);
	}

	/**
	 * Opens or refreshes the alarm output panel for the current device; it needs a live
	 * connection.
	 */
	private void setAlarmMode( boolean isChecked) {
		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null
			|| !currentInfo.liveConnected) {
			return;
		}

		// At most 16 buttons are shown, one per drawable in the array below.
		int kind = currentInfo.alarmOutputCount;
		if( kind > 16) {
			kind = 16;
		}

		// Buttons are built only when the panel opens. Later calls only refresh their selection
		// from the alarmOutputMask bits.
		if( !alarmPanelShown) {
			if( !isChecked) {
				return;
			}

			int[] resources = {
				R.drawable.play_control_alarm_1,
				R.drawable.play_control_alarm_2,
				R.drawable.play_control_alarm_3,
				R.drawable.play_control_alarm_4,
				R.drawable.play_control_alarm_5,
				R.drawable.play_control_alarm_6,
				R.drawable.play_control_alarm_7,
				R.drawable.play_control_alarm_8,
				R.drawable.play_control_alarm_9,
				R.drawable.play_control_alarm_10,
				R.drawable.play_control_alarm_11,
				R.drawable.play_control_alarm_12,
				R.drawable.play_control_alarm_13,
				R.drawable.play_control_alarm_14,
				R.drawable.play_control_alarm_15,
				R.drawable.play_control_alarm_16,
			};

			alarmPanelShown = true;
			audioBackChannelMode = false;
			ptzPanelType = -1;

			dividerButtonLayer.removeAllViews();
			ptzFunctionLayer.removeAllViews();

			for( int i = 0; i < kind; i++) {
				ImageButton button = (ImageButton)View.inflate(
					getBaseContext(), R.layout.item_control_imagebutton, null);

				button.setImageResource( resources[ i]);
				button.setOnClickListener( alarmClickListener);
				button.setTag( i);

				dividerButtonLayer.addView( button);
			}
		}

		// Example: with alarmOutputMask 0b0101, buttons 0 and 2 are selected and the others are
		// not.
		for( int i = 0; i < kind; i++) {
			dividerButtonLayer.getChildAt( i).setSelected( (currentInfo.alarmOutputMask & 1 << i) != 0);
		}
	}

	/**
	 * Sends the plus command for the open PTZ panel while pressed and the stop command when
	 * released. Returning true keeps the later events of the touch coming here.
	 */
	private boolean onPlusTouch( View view, MotionEvent event) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| !info.liveConnected) {
			return false;
		}

		switch( event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_BUTTON_PRESS:
			draClient.controlPtz( info, renderView.getCurrentChannel(), getPtzCommand( ptzPanelType, 1), ptzSpeed);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_BUTTON_RELEASE:
			draClient.controlPtz( info, renderView.getCurrentChannel(), CMD_2D_STOP_2D_MOVE, 0);
			break;
		}

		// True even for actions with no case above, so the whole touch is taken here.
		return true;
	}

	/**
	 * Builds the audio back channel panel with one button per supported channel, up to 32. Passing
	 * false closes it through clearSplitLayout, which also closes any other panel.
	 */
	private void setAudioBackChannelMode( boolean isEnable) {
		ConnectionConfig currentInfo = PlaylistStore.getCurrent();
		if( currentInfo == null
			|| !currentInfo.liveConnected) {
			return;
		}

		// onAbcUpdated calls this with the current flag, so an open panel is rebuilt and a closed
		// one is cleared.
		if( !isEnable) {
			clearSplitLayout();
			return;
		}

		int[] resources = {
			R.drawable.play_control_alarm_1,
			R.drawable.play_control_alarm_2,
			R.drawable.play_control_alarm_3,
			R.drawable.play_control_alarm_4,
			R.drawable.play_control_alarm_5,
			R.drawable.play_control_alarm_6,
			R.drawable.play_control_alarm_7,
			R.drawable.play_control_alarm_8,
			R.drawable.play_control_alarm_9,
			R.drawable.play_control_alarm_10,
			R.drawable.play_control_alarm_11,
			R.drawable.play_control_alarm_12,
			R.drawable.play_control_alarm_13,
			R.drawable.play_control_alarm_14,
			R.drawable.play_control_alarm_15,
			R.drawable.play_control_alarm_16,
			R.drawable.play_control_alarm_17,
			R.drawable.play_control_alarm_18,
			R.drawable.play_control_alarm_19,
			R.drawable.play_control_alarm_20,
			R.drawable.play_control_alarm_21,
			R.drawable.play_control_alarm_22,
			R.drawable.play_control_alarm_23,
			R.drawable.play_control_alarm_24,
			R.drawable.play_control_alarm_25,
			R.drawable.play_control_alarm_26,
			R.drawable.play_control_alarm_27,
			R.drawable.play_control_alarm_28,
			R.drawable.play_control_alarm_29,
			R.drawable.play_control_alarm_30,
			R.drawable.play_control_alarm_31,
			R.drawable.play_control_alarm_32
		};

		alarmPanelShown = false;
		audioBackChannelMode = true;
		ptzPanelType = -1;

		dividerButtonLayer.removeAllViews();
		ptzFunctionLayer.removeAllViews();

		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		// Buttons are built disabled during the 900 ms window after a channel switch, as in
		// onAudioClick.
		boolean isReady = (System.currentTimeMillis() - lastChannelSwitchTime + 100 > 1000);

		/* One button per channel that supports the audio back channel. */
		for( int i = 0; i < currentInfo.getChannelCount(); i++) {
			// Example: with abcChannelMask 0b0101 and 4 channels, buttons are built for channels 0
			// and 2, tagged 0 and 2.
			if( (currentInfo.abcChannelMask & (1 << i)) == 0) {
				continue;
			}

			ImageButton button = (ImageButton)View.inflate(
				context, R.layout.item_control_imagebutton, null);

			// The drawable is chosen by channel index, so channel indexes must stay below 32.
			button.setImageResource( resources[ i]);
			button.setOnClickListener( audioClickListener);
			button.setEnabled( isReady);
			button.setTag( i);
			dividerButtonLayer.addView( button);
		}

		for( int i = 0; i < dividerButtonLayer.getChildCount(); i++) {
			View child = dividerButtonLayer.getChildAt( i);
			// The selected button is the channel in abcChannel; -1 selects none.
			child.setSelected( (Integer)child.getTag() == currentInfo.abcChannel);
		}
	}

	/**
	 * Minus counterpart of onPlusTouch; getPtzCommand gets -1 and picks the opposite command.
	 */
	private boolean onMinusTouch( View view, MotionEvent event) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| !info.liveConnected) {
			return false;
		}

		switch( event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_BUTTON_PRESS:
			draClient.controlPtz( info, renderView.getCurrentChannel(), getPtzCommand( ptzPanelType, -1), ptzSpeed);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_BUTTON_RELEASE:
			draClient.controlPtz( info, renderView.getCurrentChannel(), CMD_2D_STOP_2D_MOVE, 0);
			break;
		}

		return true;
	}

	/**
	 * Refreshes every control button: enabled only when the device is connected, and selected from
	 * the device or view state. The overlay menu is then synced from the bar buttons.
	 */
	private void updateButtonStates( boolean isDeviceConnected) {
		ConnectionConfig currentInfo = PlaylistStore.getCurrent();

		ptzButton.setSelected( renderView.isPtzMode());
		ptzButton.setEnabled( isDeviceConnected);
		captureButton.setEnabled( isDeviceConnected);

		recordButton.setSelected( recordDir != null);
		recordButton.setEnabled( isDeviceConnected);

		alarmButton.setSelected( currentInfo != null && currentInfo.alarmOutputMask != 0);
		alarmButton.setEnabled( isDeviceConnected);

		stretchButton.setSelected( renderView.getScaleType() == 3);
		stretchButton.setEnabled( isDeviceConnected);

		// Talk also waits until more than 2,900 ms have passed since the last talk change.
		boolean isPassedTalkTime = (System.currentTimeMillis() - lastSpeakTime + 100 > 3000);
		talkButton.setSelected( audioTalking);
		talkButton.setEnabled( isDeviceConnected && isPassedTalkTime);

		if( abcButton != null) {
			abcButton.setSelected( currentInfo != null && currentInfo.abcChannel > -1);
			abcButton.setEnabled( canEnableAudioTalk( isDeviceConnected));
		}

		speakerButton.setSelected( currentInfo != null && currentInfo.audioChannel > -1);
		speakerButton.setEnabled( isDeviceConnected);

		if( panicButton != null) {
			panicButton.setSelected( currentInfo != null && currentInfo.panicRecording);
			panicButton.setEnabled( isDeviceConnected);
		}

		iframeButton.setSelected( currentInfo != null && currentInfo.iframeOnly);
		iframeButton.setEnabled( isDeviceConnected);

		posButton.setSelected( renderView.markersEnabled);
		posButton.setEnabled( isDeviceConnected);

		osdButton.setSelected( renderView.overlayEnabled);
		osdButton.setEnabled( isDeviceConnected);

		calendarButton.setEnabled( isDeviceConnected);

		updateOverlayButtons();
	}

	/**
	 * Stores the typed login on the device, encrypts it when encryptedCredentials is set, and
	 * reconnects in the current mode with retries reset.
	 */
	private void onLoginConfirmed( ConnectionConfig info, EditText loginId, EditText passwd, DialogInterface dialog, int which) {
		info.loginUser = loginId.getText().toString();
		info.loginPassword = passwd.getText().toString();
		// encryptKeys is run after both fields are set.
		if( info.encryptedCredentials) {
			info.encryptKeys();
		}

		retryCount = 0;
		connectDevice( info, playDateTime == null, playDateTime != null);
		dialog.dismiss();
	}

	/**
	 * Shows the year on the first line and month-day on the second, for the play date or today in
	 * live mode.
	 */
	private void updateDateLabel() {
		String dateLabel;
		if( playDateTime == null) {
			int[] now = DsConverter.toDateFields( false, System.currentTimeMillis());
			dateLabel = String.format( Locale.getDefault(), "%04d\n%02d-%02d", now[0], now[1], now[2]);
		} else {
			dateLabel = String.format( Locale.getDefault(), "%04d\n%02d-%02d", playDateTime[0], playDateTime[1], playDateTime[2]);
		}

		calendarButton.setText( dateLabel);
	}

	/**
	 * Cancelling the login leaves the empty view with the reconnect button.
	 */
	private void onLoginCancelled( DialogInterface dialog, int which) {
		clearChannels();
		dialog.dismiss();
	}

	/**
	 * Rebuilds the control bar from the saved order for the current mode. The live and play orders
	 * are kept apart and tagged liveOption and playOption, and only the first showCount entries
	 * appear in the bar.
	 */
	private void rebuildControlButtons() {
		SharedPreferences sharedPreference = SettingsPrefs.getSettings( getBaseContext());

		List<Integer> lines;
		int showCount;
		String tag;
		// playMode -1 uses the play order, though buildControlItems returns no items in that
		// state.
		if( playMode == 0) {
			lines = ControlOrderManager.getLiveOrder( sharedPreference);
			showCount = ControlOrderManager.getLiveHideCount( sharedPreference);
			tag = "liveOption";
		} else {
			lines = ControlOrderManager.getPlayOrder( sharedPreference);
			showCount = ControlOrderManager.getPlayHideCount( sharedPreference);
			tag = "playOption";
		}

		// The candidate list from buildControlItems is sorted by the saved order; only enabled ids
		// come back in enabledIds.
		OrderedItemList listManager = new OrderedItemList( tag);
		listManager.setSourceList( buildControlItems());
		listManager.arrange( lines, showCount);

		rebuildButtonLayer( listManager);
	}

	/* Re-layout control buttons in the prescribed display order. */
	private void rebuildButtonLayer( OrderedItemList listManager) {
		List<Integer> items = listManager.enabledIds();

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);

		// The same button objects are added each time, and an Android view can have only one
		// parent, so the layer is emptied before re-adding them.
		controlButtonLayer.removeAllViews();

		for( Integer itemValue : items) {
			Button button = null;

			switch( itemValue) {
				case ACTION_PTZ: button = ptzButton; break;
				case ACTION_SPEAKER: button = speakerButton; break;
				case ACTION_TALK: button = talkButton; break;
				case ACTION_OSD: button = osdButton; break;
				case ACTION_CAPTURE: button = captureButton; break;
				case ACTION_RECORD: button = recordButton; break;
				case ACTION_IFRAME: button = iframeButton; break;
				case ACTION_ALARM: button = alarmButton; break;
				case ACTION_PANIC: button = panicButton; break;
				case ACTION_POS: button = posButton; break;
				case ACTION_PTZ_ZOOM: button = ptzZoomButton; break;
				case ACTION_PTZ_FOCUS: button = ptzFocusButton; break;
				case ACTION_PTZ_IRIS: button = ptzIrisButton; break;
				case ACTION_PTZ_SPEED: button = ptzSpeedButton; break;
				case ACTION_PTZ_PRESET: button = ptzPresetButton; break;
				case ACTION_PTZ_ONE_PUSH: button = ptzOnePushButton; break;
				case ACTION_PTZ_MENU: button = ptzMenuButton; break;
				case ACTION_PTZ_RETURN: button = ptzReturnButton; break;
				case ACTION_STRETCH: button = stretchButton; break;
				case ACTION_ABC: button = abcButton; break;
				default: break;
			}

			if( button != null) {
				controlButtonLayer.addView( button, lp);
			}
		}
	}

	/**
	 * Runs when an item in the record picker is tapped.
	 */
	private void onRecordIndexSelected( AdapterView<?> parent, View view, int position, long id) {
		// recordIndex is used by the next record search in onStreamStarted.
		recordIndex = position;

		refreshPlaybackTimeline();
		channelDialog.dismiss();
		channelDialog = null;
	}

	/* Removes every PTZ panel and rebuilds the division buttons. */
	private void clearSplitLayout() {
		RenderModule handler = renderView.getRenderModule();
		if( handler == null) {
			return;
		}

		// Resets every panel flag, so no alarm, audio back channel or PTZ panel is considered
		// open.
		alarmPanelShown = false;
		audioBackChannelMode = false;
		ptzPanelType = -1;

		dividerButtonLayer.removeAllViews();
		ptzFunctionLayer.removeAllViews();

		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info != null
			&& (info.liveConnected || info.playConnected)) {
			buildDividerButtons( handler, info);
		}
	}

	/**
	 * Handles the back key while a menu is shown, closing one thing at a time: the calendar, then
	 * the overlay menu, then PTZ mode, then a running recording.
	 */
	private void onBackPressedAction() {
		if( playbackSearcher != null) {
			if( !liveStarted) {
				finish();
			} else {
				startStreamForDevice();
				playbackSearcher.dismiss( this);
				playbackSearcher = null;
			}
		} else if( overlayButton.getVisibility() == View.VISIBLE) {
			overlayButton.collapse();
		} else if( renderView.isPtzMode()) {
			setPtzMode( false);
		} else if( recordDir != null) {
			stopRecording();
		}
	}

	/**
	 * Cancelling the picker plays the first record of the day.
	 */
	private void onRecordIndexCancelled( DialogInterface dialog) {
		recordIndex = 0;

		refreshPlaybackTimeline();
		channelDialog.dismiss();
		channelDialog = null;
	}

	/* Builds the full / split division buttons depending on the channel count. */
	private void buildDividerButtons( RenderModule renderModule, ConnectionConfig info) {
		boolean isSplitMode = renderModule instanceof HistoryRenderModule;
		int current = renderModule.getDivideMode() - 1;

		// Division buttons by channel count: more than 25 gives 6, 17 to 25 gives 5, 10 to 16
		// gives 4, 5 to 9 gives 3, 1 to 4 gives 2 and 0 gives none.
		int max = 4;
		int channelCount = info.getChannelCount();
		if( channelCount > 25) {
			max = 6;
		} else
		if( info.getChannelCount() > 16) {
			max = 5;
		} else
		if( info.getChannelCount() <= 9) {
			max = info.getChannelCount() > 4 ? 3 : info.getChannelCount() > 0 ? 2 : 0;
		}

		int[] resources = {
			R.drawable.play_control_div_1,
			R.drawable.play_control_div_2,
			R.drawable.play_control_div_3,
			R.drawable.play_control_div_4,
			R.drawable.play_control_div_5,
			R.drawable.play_control_div_6
		};

		for( int i = 0; i < max; i++) {
			ImageButton button = (ImageButton)View.inflate(
				getBaseContext(), R.layout.item_control_imagebutton, null);

			button.setImageResource( resources[ i]);
			button.setOnClickListener( divideClickListener);
			button.setTag( i + 1);

			// The first button, tagged 1, marks the full view; the others are selected when their
			// index equals divideMode - 1 in a multi-channel layout. Example: divide mode 3
			// selects the button tagged 3.
			if( i == 0) {
				button.setSelected( renderModule instanceof ZoomPanHandler);
			} else {
				button.setSelected( i == current && isSplitMode);
			}

			dividerButtonLayer.addView( button);
		}
	}

	/**
	 * Main-thread end of a capture, using the same messages as onRecordFinished: a result array is
	 * progress for one saved image, and no array is the end, where arg1 above 0 means success.
	 */
	private void handleCaptureResult( Message message) {
		if( isDestroyed()) {
			return;
		}

		Object[] results = null;
		try {
			results = (Object[])message.obj;
		} catch( Exception ex) {
			ex.printStackTrace();
		}

		// A path in the array is queued for a media scan, and the progress text shows the count
		// suffix.
		if( results != null) {
			String path = (String)results[0];
			String saveMessage = Localizer.translate( "l10n_save_capture_file") + results[1];
			refreshMediaFile( path);

			captureProgressText.setText( saveMessage);
			return;
		}

		captureProgressLayer.setVisibility( View.GONE);

		if( message.arg1 > 0) {
			DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_image_save_succeed"), Toast.LENGTH_SHORT);
		} else {
			DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_image_save_failed"), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Starts the storage helper's folder picker; its result comes back in onActivityResult.
	 */
	private void onStoragePermissionConfirmed( DialogInterface dialog, int which) {
		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		PlaylistStore.getThumbnailCache( context).requestFolderAccess( this);
		dialog.dismiss();
	}

	/**
	 * Copies the selected state of the bar buttons to the overlay buttons with the same action
	 * ids.
	 */
	private void updateOverlayButtons() {
		overlayButton.setButtonSelected( ACTION_SPEAKER, speakerButton.isSelected());
		overlayButton.setButtonSelected( ACTION_OSD, osdButton.isSelected());
		overlayButton.setButtonSelected( ACTION_CAPTURE, captureButton.isSelected());
		overlayButton.setButtonSelected( ACTION_IFRAME, iframeButton.isSelected());
		overlayButton.setButtonSelected( ACTION_STRETCH, stretchButton.isSelected());
		overlayButton.setButtonSelected( ACTION_POS, posButton.isSelected());
	}

	/* Saves a snapshot of every visible channel; runs on the worker thread. */
	private void handleCaptureFrames( Message message) {
		Context context = getBaseContext();
		if( context == null) {
			return;
		}

		// Each early exit posts HANDLE_CAPTURE without a result array, so the main thread hides
		// the progress and reports the outcome.
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null) {
			Log.w( TAG, "Failed to capture frame: no device");
			sendMainMessage( HANDLE_CAPTURE);
			return;
		}

		SpriteState[] states;
		try {
			states = (SpriteState[])message.obj;
		} catch( Exception ex) {
			ex.printStackTrace();
			states = null;
		}

		// The state array is the one captured on the main thread when the capture was requested.
		if( states == null) {
			Log.w( TAG, "Failed to capture frame: no frame");
			sendMainMessage( HANDLE_CAPTURE);
			return;
		}

		StorageHelper storage = PlaylistStore.getThumbnailCache( context);

		int totalCount = states.length;
		int savedCount = 0;

		// Slots with no picture size are skipped but still count in the total shown in progress
		// messages.
		for( SpriteState currentSprite : states) {
			if( currentSprite.columns < 1
				|| currentSprite.rows < 1
			) {
				continue;
			}

			Bitmap bitmap = Bitmap.createBitmap( currentSprite.columns, currentSprite.rows, Bitmap.Config.ARGB_8888);
			if( bitmap == null) {
				continue;
			}

			// The bitmap is filled from the decoder for that sprite's index.
			Dra2JniLib.captureFrame( bitmap, currentSprite.index);

			int[] now = DsConverter.toDateFields( false, System.currentTimeMillis());
			String channelInfo = "ch" + (currentSprite.index + 1);
			String dateInfo = String.format( Locale.getDefault(), "%04d-%02d-%02d", now[0], now[1], now[2]);
			String timeInfo = String.format( Locale.getDefault(), "%04d%02d%02d%02d%02d%02d", now[0], now[1], now[2], now[3], now[4], now[5]);
			String folder = "images/" + dateInfo + File.separator;

			// File names hold the device name in brackets, the 1-based channel and a
			// yyyyMMddHHmmss timestamp, in an images folder named by today's date.
			String filename = folder
				+ FileUtils.sanitizeFileName( "[" + info.name + "] " + channelInfo + "_" + timeInfo + ".jpg");

			if( storage.saveBitmap( context, bitmap, filename)) {
				savedCount++;
				sendMainMessage( HANDLE_CAPTURE, filename, totalCount < 2 ? "" : " (" + savedCount + " / " + totalCount + ")");

				Bitmap thumbnail = BitmapUtils.scaleBitmap( bitmap, 480, 270, 17923);
				if( thumbnail != null) {
					DeviceDatabase2.saveThumbnail( filename, thumbnail);
					thumbnail.recycle();
				}

				bitmap.recycle();
			}
		}

		// The final message carries the number of images saved in arg1 and no array.
		sendMainMessageArgs( HANDLE_CAPTURE, savedCount, 0, null);
	}

	/**
	 * Loads the stored PTZ speed for a channel. If the speed panel is open, it is shown again so
	 * the slider reflects the new value.
	 */
	private void loadPtzSpeed( int dispIndex) {
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null) {
			return;
		}

		if( dispIndex >= 0) {
			if( dispIndex < info.ptzSpeeds.length) {
				ptzSpeed = info.ptzSpeeds[dispIndex];

				if( ptzPanelType == ACTION_PTZ_SPEED) {
					showPtzSpeedPanel();
				}
			}
		}
	}

	/**
	 * Selects one transport button for the current speed: below -1 is fast rewind, -1 rewind, 0
	 * pause, 1 play and above 1 fast forward. Example: 8 selects fast forward.
	 */
	private void setSpeedButtonStates() {
		fastRewindButton.setSelected( playSpeed < -1.0f);
		rewindButton.setSelected( playSpeed == -1.0f);
		pauseButton.setSelected( playSpeed == 0.0f);
		playButton.setSelected( playSpeed == 1.0f);
		fastForwardButton.setSelected( playSpeed > 1.0f);
	}

	/**
	 * Updates the timeline and control panel for the current play date
	 * (live when null) and reloads the search data.
	 */
	private void refreshPlaybackTimeline() {
		boolean isLiveMode = playDateTime == null;

		timelineView.reset();

		if( isLiveMode) {
			timelineView.setTime( 24, 0, 0);
			timelineView.invalidate();

			if( LogConfig.verbose) {
				Log.v( TAG, "Change playback date, live");
				Log.i( TAG, "timeline set to 24h");
			}
		} else {
			timelineView.setTime( playDateTime[3], playDateTime[4], playDateTime[5]);
			timelineView.invalidate();

			if( LogConfig.verbose) {
				Log.v( TAG, "Change playback date: " + playDateTime[0] + "-" + playDateTime[1] + "-" + playDateTime[2]);
				Log.i( TAG, "timeline set to " + playDateTime[3] + ":" + playDateTime[4] + ":" + playDateTime[5]);
			}
		}

		updateButtonStates( true);

		if( isLiveMode) {
			controlLiveButton.setText( Localizer.translate( "l10n_playback"));
			liveButton.setText( Localizer.translate( "l10n_playback"));
		} else {
			controlLiveButton.setText( Localizer.translate( "l10n_live"));
			liveButton.setText( Localizer.translate( "l10n_live"));
		}

		ConnectionConfig info = PlaylistStore.getCurrent();

		// A pending periodic search refresh is dropped before the new search is requested, so old
		// results do not arrive for the new date.
		mainHandler.removeMessages( HANDLE_SEARCH_DATA);

		draClient.stopShow( info);
		draClient.loadSearchDataInfo( info);
		if( !isLiveMode) {
			draClient.setPlayPosition( info, playDateTime);
		}

		updateDateLabel();
	}

	/**
	 * Both title views show the current device name, or a generic player title when there is no
	 * device.
	 */
	private void initTitles() {
		TextView controlTitle = findViewById( R.id.control_text);
		TextView title = findViewById( R.id.title_text);

		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null) {
			controlTitle.setText( Localizer.translate( "l10n_contents_title_player"));
			title.setText( Localizer.translate( "l10n_contents_title_player"));
		} else {
			controlTitle.setText( info.name);
			title.setText( info.name);
		}

		Button button = findViewById( R.id.reconnect_button);
		button.setText( Localizer.translate( "l10n_reconnect"));
	}

	/**
	 * Opens the PTZ panel for an ACTION_PTZ_* id, or closes it for -1. Tapping the button of the
	 * panel already open closes it.
	 */
	private void setPtzPanel( int buttonState) {
		// Example: with the speed panel open, tapping the speed button again gives -1, so every
		// PTZ button is deselected and the division buttons come back.
		if( buttonState == ptzPanelType) {
			buttonState = -1;
		}

		ptzZoomButton.setSelected( buttonState == ACTION_PTZ_ZOOM);
		ptzFocusButton.setSelected( buttonState == ACTION_PTZ_FOCUS);
		ptzIrisButton.setSelected( buttonState == ACTION_PTZ_IRIS);
		ptzSpeedButton.setSelected( buttonState == ACTION_PTZ_SPEED);
		ptzPresetButton.setSelected( buttonState == ACTION_PTZ_PRESET);

		if( buttonState < 0) {
			clearSplitLayout();
			return;
		}

		// The button states above change even without a live connection; the panel itself needs
		// one.
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info == null
			|| !info.liveConnected
		) {
			return;
		}

		alarmPanelShown = false;
		ptzPanelType = buttonState;

		dividerButtonLayer.removeAllViews();
		ptzFunctionLayer.removeAllViews();

		if( buttonState == ACTION_PTZ_PRESET) {
			showPresetPanel();
		} else if( buttonState == ACTION_PTZ_SPEED) {
			showPtzSpeedPanel();
		} else {
			showPtzPlusMinusPanel();
		}
	}

	/**
	 * Reacts to a network change once the screen is ready: a lost network empties the view and
	 * disconnects, and any other change reconnects after 1 second.
	 */
	public void onConnectionEvent( int eventType) {
		if( !readyToShow) {
			return;
		}

		ConnectionConfig info = PlaylistStore.getCurrent();
		// Compared with the network type passed in from HANDLE_NETWORK_CHANGED.
		if( eventType == NETWORK_DISCONNECTED) {
			clearChannels();
			draClient.disconnectDevice( info);
		} else {
			/* The network changed, reconnect. */
			hideDisconnectMessage();

			Message message = Message.obtain();
			message.what = HANDLE_RECONNECT;
			message.obj = info;
			mainHandler.sendMessageDelayed( message, 1000);
		}
	}

	/* Colors the number picker text through its private selector wheel paint. */
	void tintPicker( NumberPicker p, int color) {
		int count = p.getChildCount();
		for( int i = 0; i < count; i++) {
			View child = p.getChildAt( i);
			if( !(child instanceof EditText)) {
				continue;
			}

			// Looks up the private paint field of the platform NumberPicker each time; any
			// exception is printed and the picker keeps its default colors.
			try {
				Field selectorWheelPaintField = p.getClass().getDeclaredField( "mSelectorWheelPaint");
				selectorWheelPaintField.setAccessible( true);
				Paint paint = (Paint)selectorWheelPaintField.get( p);
				if( paint != null) {
					paint.setColor( color);
				}

				((EditText)child).setTextColor( color);
				p.invalidate();
			} catch( Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Main-thread message handler; nothing runs after the activity is destroyed.
	 */
	@Override
	protected void onMainMessage( Message message) {
		if( isDestroyed()) {
			return;
		}

		ConnectionConfig info = PlaylistStore.getCurrent();

		switch( message.what) {
		case HANDLE_NETWORK_CHANGED:
			onConnectionEvent( NetworkStateReceiver.currentNetworkType);
			break;

		case HANDLE_CAPTURE:
			handleCaptureResult( message);
			break;

		case HANDLE_RECORD:
			onRecordFinished( message);
			break;

		// The first connect after start. Without a current device an info alert is shown, and
		// readyToShow is set either way.
		case HANDLE_CONNECT:
			if( info != null) {
				if( LogConfig.verbose) {
					Log.v( TAG, "Show current DVR live");
				}

				retryCount = 0;
				connectDevice( info, playDateTime == null, playDateTime != null);
			} else {
				if( LogConfig.verbose) {
					Log.e( TAG, "No selected device");
				}

				if( alertDialog != null) {
					alertDialog.dismiss();
				}

				alertDialog = showAlert( Localizer.translate( "l10n_info"), Localizer.translate( "l10n_no_device"));
			}

			// From here on, onResume reconnects and onConnectionEvent reacts.
			readyToShow = true;
			break;

		// Closes the panel unless the lock checkbox is selected.
		case HANDLE_AUTOHIDE_MENU:
			if( !lockCheckBox.isSelected()) {
				setControlPanelOpen( false);
			}
			break;

		case HANDLE_AUTOHIDE_CTRL:
			setControlVisible( false);
			break;

		case HANDLE_AUTOHIDE_TOAST:
			showToast( null);
			break;

		case HANDLE_SEARCH_DATA:
			draClient.loadSearchDataInfo( info);
			break;

		case HANDLE_INVALIDATE_TIMELINE:
			timelineView.invalidate();
			break;

		// Falls through on purpose so a retry reconnects exactly like a reconnect after one
		// attempt is used.
		case HANDLE_RETRY_CONNECT:
			retryCount--;
			// fall through
		case HANDLE_RECONNECT:
			connectDevice( info, playDateTime == null, playDateTime != null);
			break;

		case HANDLE_PLAYBACK_SEARCH:
			startPlaybackSearch();
			break;

		// The device in the message is disconnected only when isAnyActive says it is not in use.
		case HANDLE_DISCONNECT_DEVICE:
			try {
				ConnectionConfig device = (ConnectionConfig)message.obj;
				if( device != null && !device.isAnyActive()) {
					draClient.disconnectDevice( device);
				}
			} catch( Exception ex) {
				ex.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Continues the capture or recording that asked for storage access, or starts talking once the
	 * microphone is allowed; denials are only logged.
	 */
	@Override
	public void onPermissionResult( String name, boolean isGranted) {
		// recordAfterPermission, set by captureImage or startRecordingFlow, picks which action
		// continues.
		if( "android.permission.WRITE_EXTERNAL_STORAGE".equals( name)) {
			if( isGranted) {
				if( recordAfterPermission) {
					startRecording();
				} else {
					captureProgressText.setText( Localizer.translate( "l10n_save_capture_file"));
					captureProgressLayer.setVisibility( View.VISIBLE);

					sendWorkerMessageArgs( HANDLE_CAPTURE, 0, 0, renderView.getVisibleChannels());
				}
			} else {
				Log.w( TAG, "Write external storage permission denied");
			}
		}

		if( "android.permission.RECORD_AUDIO".equals( name)) {
			if( isGranted) {
				setAudioTalk( true);
			} else {
				Log.w( TAG, "Record audio permission denied");
			}
		}
	}

	/**
	 * Runs the file work posted with sendWorkerMessage: capturing frames and saving recorded
	 * files.
	 */
	@Override
	protected void onWorkerMessage( Message message) {
		switch( message.what) {
		case HANDLE_CAPTURE:
			handleCaptureFrames( message);
			break;

		case HANDLE_RECORD:
			saveRecordedFiles();
			break;

		default:
			break;
		}
	}

	/**
	 * Only the folder-access request is handled here; a granted folder continues the pending
	 * capture or recording.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data);

		// Other request codes go only to the base class.
		if( requestCode == REQUEST_FOLDER_ACCESS) {
			Context context = getBaseContext();
			if( context == null) {
				return;
			}

			// The storage helper checks and keeps the chosen folder; a refusal shows the
			// permission-denied toast.
			if( PlaylistStore.getThumbnailCache( context).handleFolderResult( context, requestCode, resultCode, data)) {
				if( recordAfterPermission) {
					startRecording();
				} else {
					captureProgressText.setText( Localizer.translate( "l10n_save_capture_file"));
					captureProgressLayer.setVisibility( View.VISIBLE);

					sendWorkerMessageArgs( HANDLE_CAPTURE, 0, 0, renderView.getVisibleChannels());
				}
			} else {
				DisplayGlobals.showToast( context, Localizer.translate( "l10n_permission_denied"), Toast.LENGTH_SHORT);
				Log.w( TAG, "Write external storage permission denied");
			}
		}
	}

	/**
	 * Re-applies the portrait or landscape layout whenever a configuration change reaches this
	 * method.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig) {
		super.onConfigurationChanged( newConfig);
		updateOrientationLayout();
	}

	/**
	 * Creates the screen: content view, status bar color, native library init, handlers, network
	 * receiver, and then every view and the first connect through initViews.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		setContentView( R.layout.fragment_play);
		UiCompat.setStatusBarColorRes( this, R.color.indicator_color_light);

		// The native library is started before any view or stream listener uses it and stopped in
		// onDestroy.
		Dra2JniLib.draInit();

		// The handlers are made before the network receiver and views, which post messages to
		// mainHandler.
		initHandlers( true);

		// The receiver is given mainHandler to post its network changes.
		connectionManager = NetworkStateReceiver.register( this);
		connectionManager.setHandler( mainHandler);

		initViews();
		updateOrientationLayout();
	}

	/**
	 * Ends the session: typed credentials are dropped, the device is disconnected, listeners and
	 * the receiver are removed, and the native library is stopped last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only the current device is disconnected here; other devices are disconnected from the
		// frame listeners.
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info != null) {
			/* Do not keep the entered credentials. */
			info.loginUser = null;
			info.loginPassword = null;

			draClient.disconnectDevice( info);
		}

		if( connectionManager != null) {
			connectionManager.unregister( this);
		}

		if( playbackSearcher != null) {
			playbackSearcher.dismiss( this);
		}

		// The listeners are removed so callbacks stop reaching this destroyed activity.
		draClient.removeCallback( deviceListener);

		// The stream listener is removed before draExit.
		Dra2JniLib.resetStreamListener( streamListener);
		streamListener = null;
		Dra2JniLib.draExit();
	}

	/**
	 * Back closes the top menu if one is shown and otherwise finishes; either way the key is
	 * handled here.
	 */
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK) {
			if( isAnyMenuShown()) {
				onBackPressedAction();
			} else {
				finish();
			}

			return true;
		}

		return super.onKeyUp( keyCode, event);
	}

	/**
	 * Pauses rendering and keeps the timeline position in playDateTime so a resume continues
	 * there. Recording, forced audio, PTZ and talk are stopped, and a disconnect is scheduled for
	 * 20 seconds later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		renderView.onPause();

		// Reads the current timeline time into the time fields of playDateTime.
		if( playDateTime != null) {
			timelineView.getTimeFields( playDateTime);
		}

		if( recordDir != null) {
			stopRecording();
		}

		if( alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		// The delayed disconnect carries the device, so a device change in between still
		// disconnects the right one.
		ConnectionConfig info = PlaylistStore.getCurrent();
		if( info != null) {
			if( info.audioChannel > -1) {
				setSpeakerChannel( -1);
			}

			/* Disconnect when the screen does not come back in time. */
			Message message = Message.obtain();
			message.what = HANDLE_DISCONNECT_DEVICE;
			message.obj = info;
			mainHandler.sendMessageDelayed( message, 20000);
		}

		// PTZ and talk are turned off, so the PTZ move is stopped and the microphone released.
		setPtzMode( false);
		setAudioTalk( false);
	}

	/**
	 * Resumes rendering and cancels the delayed disconnect; after the first HANDLE_CONNECT and
	 * with a network, it reconnects in the mode matching playDateTime.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		renderView.onResume();

		if( controlPanelOpen) {
			timelineView.invalidate();
		}

		// Coming back within 20 seconds keeps the existing connection.
		mainHandler.removeMessages( HANDLE_DISCONNECT_DEVICE);
		// Before HANDLE_CONNECT has run, only the progress layer is hidden, because the first
		// connect is still pending.
		if( readyToShow && checkNetworkConnected()) {
			retryCount = 0;
			ConnectionConfig info = PlaylistStore.getCurrent();
			connectDevice( info, playDateTime == null, playDateTime != null);
		} else {
			connectionProgressLayer.setVisibility( View.GONE);
		}
	}

	/**
	 * Picks the 2D command for a plus or minus press: a positive mode gives zoom max, focus far or
	 * iris open, otherwise the opposite. Speed and preset panels, and -1, give the stop command.
	 */
	private int getPtzCommand( int panelMode, int mode) {
		switch( panelMode) {
		case ACTION_PTZ_ZOOM:
			return mode > 0 ? CMD_2D_ZOOM_MAX : CMD_2D_ZOOM_MIN;

		case ACTION_PTZ_FOCUS:
			return mode > 0 ? CMD_2D_FOCUS_FAR : CMD_2D_FOCUS_NEAR;

		case ACTION_PTZ_IRIS:
			return mode > 0 ? CMD_2D_IRIS_OPEN : CMD_2D_IRIS_CLOSE;

		default:
			return CMD_2D_STOP_2D_MOVE;
		}
	}

	/**
	 * Sends overlay button clicks through the same onControlAction as the control bar, and pauses
	 * auto-hide while the overlay is open.
	 */
	private class OverlayActionListener implements OverlayButton.OverlayListener {
		@Override
		public void onButtonClick( View button) {
			Integer actionType = (Integer)button.getTag();
			if( actionType != null) {
				onControlAction( actionType);
			}
		}

		/**
		 * The auto-hide timers are cancelled while the overlay is open and restarted when it
		 * closes.
		 */
		@Override
		public void onOverlayStateChanged( boolean isVisible) {
			if( isVisible) {
				mainHandler.removeMessages( HANDLE_AUTOHIDE_MENU);
				mainHandler.removeMessages( HANDLE_AUTOHIDE_CTRL);
			} else {
				scheduleAutoHide();
			}
		}
	}

	/* Reacts to connection state changes of the selected device. */
	private class DeviceConnectionListener implements DeviceCallback {
		/**
		 * On connection, restores the device's saved layout and then opens the calendar if one is
		 * pending, or starts the stream. It also queries audio back channel support.
		 */
		@Override
		public void onConnected( ConnectionConfig device) {
			if( LogConfig.verbose) {
				Log.i( TAG, "[CONN - EXT] " + device.name + " device connected");
			}

			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					connectionProgressLayer.setVisibility( View.GONE);
					// Up to 5 automatic retries are allowed after a successful connect.
					retryCount = 5;

					// lastDivideMode holds the saved layout for this device. 0 means none yet and
					// is replaced by the default division for the channel count. 1 is the single
					// channel view, above 1 is a multi-channel layout with that many divisions,
					// and a negative value is a split view of its absolute value.
					if( device.lastDivideMode == 0) {
						device.lastDivideMode = RenderModule.modeForChannelCount( device.getChannelCount());
					}

					int layoutCount = device.lastDivideMode;
					if( layoutCount == 1) {
						switchToChannel( renderView.getCurrentChannel());
					} else if( layoutCount > 1) {
						setMultiChannelLayout( layoutCount);
					} else {
						switchToSplitView( -layoutCount);
					}

					clearSplitLayout();

					// A pending playback start opens the calendar instead of starting a stream,
					// and the rest of the connect handling is skipped.
					if( pendingPlayShow) {
						pendingPlayShow = false;
						sendMainMessage( HANDLE_PLAYBACK_SEARCH);
						return;
					}

					// In playback the search data is reloaded 1 second after connecting.
					if( playDateTime != null) {
						mainHandler.removeMessages( HANDLE_SEARCH_DATA);
						mainHandler.sendEmptyMessageDelayed( HANDLE_SEARCH_DATA, 1000);
					}

					setPlayMode( playMode);
					updateButtonStates( true);
					startStreamForDevice();

					if( relayWarningPending && device.isRelayType()) {
						relayWarningPending = false;
						String warning = Localizer.translate( "l10n_warning_relay");
						alertDialog = showAlert( Localizer.translate( "l10n_info"), warning);
					}

					// abcSupport below 0 means audio back support is not yet known, so it is
					// queried. Above 0, the channels are loaded.
					int audioState = device.abcSupport;
					if( audioState < 0) {
						draClient.getAbcSupport( device);
					} else if( audioState > 0) {
						draClient.getAbcChannel( device);
					}
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Connected] Device not matched, ignore");
			}
		}

		/**
		 * With neither connection left, the view is reset and a retry is scheduled after 500 ms if
		 * attempts remain. With one connection still up, it is treated as a connect.
		 */
		@Override
		public void onConnectError( ConnectionConfig device, int error) {
			if( LogConfig.verbose) {
				Log.i( TAG, "[CONN - EXT] " + device.name + " device disconnected by error: " + error);
			}

			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					// Example: if playback fails but live stays connected, onConnected runs and
					// the live stream continues.
					if( !device.liveConnected && !device.playConnected) {
						renderView.resetAllChannels();
						resetPlaybackState();
						connectionProgressLayer.setVisibility( View.GONE);
						clearChannels();

						// Each retry goes through HANDLE_RETRY_CONNECT, which uses up one attempt.
						if( retryCount > 0) {
							mainHandler.sendEmptyMessageDelayed( HANDLE_RETRY_CONNECT, 500);
						}
					} else {
						Log.w( TAG, "[CONN - EXT] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
						onConnected( device);
					}
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Disconnect by error] Device not matched, ignore");
			}
		}

		/**
		 * On close, the screen stays as is while offline; checkNetworkConnected has then already
		 * cleared the channels. Otherwise, once isAnyActive reports nothing running, it clears the
		 * view and retries if attempts remain.
		 */
		@Override
		public void onConnectionClosed( ConnectionConfig device) {
			if( LogConfig.verbose) {
				Log.i( TAG, "[CONN - EXT] " + device.name + " device disconnected");
			}

			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					if( !device.liveConnected && !device.playConnected) {
						// checkNetworkConnected shows the network toast and clears the channels
						// when offline.
						if( !checkNetworkConnected()) {
							connectionProgressLayer.setVisibility( View.GONE);
						} else if( !device.isAnyActive()) {
							clearChannels();
							connectionProgressLayer.setVisibility( View.GONE);

							if( retryCount > 0) {
								mainHandler.sendEmptyMessageDelayed( HANDLE_RETRY_CONNECT, 500);
							}
						}
					} else {
						Log.w( TAG, "[CONN - EXT] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
						onConnected( device);
					}
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Disconnected] Device not matched, ignore");
			}
		}

		/**
		 * Before disconnecting, the current device's panels, recording, channels, PTZ and talk are
		 * shut down and every control disabled. This runs even after the activity is destroyed.
		 */
		@Override
		public void onDisconnecting( ConnectionConfig device) {
			if( LogConfig.verbose) {
				Log.i( TAG, "[CONN - EXT] " + device.name + " device disconnecting");
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					clearSplitLayout();

					if( recordDir != null) {
						stopRecording();
					}

					renderView.setChannelCount( 0);
					timelineView.setChannelCount( 0);
					timelineView.reset();
					timelineView.invalidate();

					if( renderView.isPtzMode()) {
						setPtzMode( false);
					}

					if( audioTalking) {
						setAudioTalk( false);
					}

					alarmButton.setSelected( false);
					overlayButton.setButtonSelected( ACTION_ALARM, false);
					updateButtonStates( false);
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Disconnecting] Device not matched, ignore");
			}
		}

		/**
		 * Runs without a device check. An open audio back channel panel is rebuilt; otherwise
		 * clearSplitLayout closes whatever panel is open. The buttons are then refreshed.
		 */
		@Override
		public void onAbcUpdated( ConnectionConfig device) {
			setAudioBackChannelMode( audioBackChannelMode);
			updateButtonStates( true);
		}

		/**
		 * Pauses the transport, shows the finish_to_play toast and stops any recording.
		 */
		@Override
		public void onDeviceReady( ConnectionConfig device) {
			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					// Speed 0 also makes the next seek resume at normal speed.
					playSpeed = 0.0f;
					setSpeedButtonStates();
					DisplayGlobals.showToast( getBaseContext(), Localizer.translate( "l10n_finish_to_play"), Toast.LENGTH_SHORT);

					if( recordDir != null) {
						stopRecording();
					}
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[End of stream] Device not matched, ignore");
			}
		}

		/**
		 * Handles the search results. The calendar page is refreshed if open; otherwise, unless
		 * the record picker is open, the stream is restarted. Each channel's records and events
		 * then go to the timeline.
		 */
		@Override
		public void onStreamStopped( ConnectionConfig device) {
			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					connectionProgressLayer.setVisibility( View.GONE);
					updateButtonStates( true);

					// While the record picker is open, the stream starts only after a record is
					// chosen and the timeline is refreshed again.
					if( playbackSearcher != null) {
						playbackSearcher.refreshCurrentPage();
					} else if( channelDialog == null) {
						startStreamForDevice();
					}

					DayRecord[] records = draClient.getSearchReiTable( current);
					if( records == null) {
						return;
					}

					// The result index is used as the timeline channel index.
					for( int i = 0; i < records.length; i++) {
						DayRecord record = records[i];
						timelineView.setRecords( i, record.getRecords());
						timelineView.setEvents( i, record.getEvents());
						timelineView.invalidate();
					}

					/* Keep refreshing the search data while today is shown. */
					if( isLiveDate()) {
						mainHandler.removeMessages( HANDLE_SEARCH_DATA);
						mainHandler.sendEmptyMessageDelayed( HANDLE_SEARCH_DATA, 10000);
					}
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Search REI] Device not matched, ignore");
			}
		}

		/**
		 * Text from the device becomes a channel marker, but only for the mode shown: live
		 * messages in live and playback messages in playback. XML payloads are skipped.
		 */
		@Override
		public void onDeviceMessage( ConnectionConfig device, boolean isLive, int channel, String text) {
			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					// Messages starting with an XML declaration never become markers.
					if( text.startsWith( "<?xml")) {
						return;
					}

					// Example: a playback message arriving while live is shown is dropped.
					if( isLive && playDateTime == null) {
						renderView.setMarkerText( channel, text);
					} else if( !isLive && playDateTime != null) {
						renderView.setMarkerText( channel, text);
					}
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[POS] Device not matched, ignore");
			}
		}

		/**
		 * When the current device starts connecting, its callback object becomes the current
		 * device and the view shows the progress layer.
		 */
		@Override
		public void onConnecting( ConnectionConfig device) {
			if( LogConfig.verbose) {
				Log.i( TAG, "[CONN - EXT] " + device.name + " device connecting");
				Log.v( TAG, " - Magic IP: " + device.magicId);
				Log.v( TAG, " - PublicIP: " + device.publicIp + " : " + device.publicPort);
				Log.v( TAG, " - Local IP: " + device.localIp + " : " + device.localPort);
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					playSpeed = 1.0f;
					clearSplitLayout();
					setSpeedButtonStates();
					// The instance passed by the manager replaces the stored current device, so
					// later getCurrent calls see its connection flags.
					PlaylistStore.setCurrent( device);
					connectionProgressLayer.setVisibility( View.VISIBLE);
					retryCount = 0;
					// The POS markers come back from the device's saved enableRelay flag.
					renderView.markersEnabled = device.enableRelay;
					updateButtonStates( false);
					hideDisconnectMessage();
					controlText.setText( device.name);
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Connecting] Device not matched, ignore");
			}
		}

		/**
		 * On a failed connect, a retry is scheduled if attempts remain; otherwise an alert
		 * explains the failure. Credentials are then cleared so the login is asked for again.
		 */
		@Override
		public void onConnectFailed( ConnectionConfig device) {
			if( LogConfig.verbose) {
				Log.i( TAG, "[CONN - EXT] " + device.name + " device connect failed");
			}

			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					connectionProgressLayer.setVisibility( View.GONE);
					// A failure in playback mode makes the next successful connect open the
					// calendar again.
					pendingPlayShow = playMode == 1;

					String errorMessage = device.reasonText;
					int errorCode = device.connectFailures;
					// Failure codes 24, 25 and 26 show the login failure text; others use the
					// device's reason text or a generic message.
					if( errorCode != 24 && errorCode != 25 && errorCode != 26) {
						if( errorMessage == null || errorMessage.isEmpty()) {
							errorMessage = Localizer.translate( "l10n_failed_to_connect_device");
						}
					} else {
						errorMessage = Localizer.translate( "l10n_failed_to_connect_login");
					}

					// While retries remain, no alert is shown and the view is left as is.
					if( retryCount > 0) {
						mainHandler.sendEmptyMessageDelayed( HANDLE_RETRY_CONNECT, 500);
						return;
					}

					if( NetworkStateReceiver.isOnline()) {
						if( alertDialog != null) {
							alertDialog.dismiss();
						}

						alertDialog = showAlert( Localizer.translate( "l10n_info"), errorMessage);
					}

					updateButtonStates( false);
					clearChannels();
					// The typed credentials are dropped after the final failure.
					device.loginUser = null;
					device.loginPassword = null;
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Connect failed] Device not matched, ignore");
			}
		}

		/**
		 * Resets every channel whose bit is set in the mask. Example: mask 0b101 resets channels 0
		 * and 2.
		 */
		@Override
		public void onAlarmEvent( ConnectionConfig device, int channelMask) {
			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					for( int i = 0; i < renderView.getChannelCount(); i++) {
						// Only channels below renderView's channel count are checked.
						if( (1 << i & channelMask) != 0) {
							renderView.resetChannel( i);
						}
					}
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Video loss] Device not matched, ignore");
			}
		}

		/**
		 * Asks for a login when the current device has none, with controls disabled while the
		 * dialog is open.
		 */
		@Override
		public void onLoginInfoMissing( ConnectionConfig device) {
			if( LogConfig.verbose) {
				Log.i( TAG, "[CONN - EXT] " + device.name + " device has no connection info, requested");
			}

			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					connectionProgressLayer.setVisibility( View.GONE);
					updateButtonStates( false);
					showLoginDialog( device);
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Request connect info] Device not matched, ignore");
			}
		}

		/**
		 * Stores the device's panic recording state and refreshes the buttons, including the panic
		 * button.
		 */
		@Override
		public void onRecordChanged( ConnectionConfig device, boolean isOn) {
			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					device.panicRecording = isOn;
					updateButtonStates( true);
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Panic] Device not matched, ignore");
			}
		}

		/**
		 * Refreshes an open alarm panel from the mask without opening one, then updates the
		 * buttons.
		 */
		@Override
		public void onAlarmStatus( ConnectionConfig device) {
			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					// false only refreshes an open panel; a closed panel stays closed.
					setAlarmMode( false);
					updateButtonStates( true);
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Alarm] Device not matched, ignore");
			}
		}

		/**
		 * Runs after stopRecording asks for the backup to end. When the device reports recording
		 * off, the worker saves the recorded files. This runs even for a device that is not
		 * current.
		 */
		@Override
		public void onAudioChanged( ConnectionConfig device, boolean isRecording) {
			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			String uuid;
			if( (current == null || (uuid = current.deviceUuid) == null || !uuid.equals( device.deviceUuid))
				&& LogConfig.verbose) {
				Log.v( TAG, "[Record] Device not matched, but...");
			}

			/* The backup stopped: save the recorded files in the background. */
			if( !workerHandler.hasMessages( HANDLE_RECORD) && !isRecording) {
				sendWorkerMessage( HANDLE_RECORD);
			}
		}

		/**
		 * Loads the record list for the shown date, or today in live mode, using recordIndex.
		 */
		@Override
		public void onStreamStarted( ConnectionConfig device) {
			if( isDestroyed()) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					// Only the date fields are used for the search.
					int[] date = playDateTime;
					if( date == null) {
						date = DsConverter.toDateFields( false, System.currentTimeMillis());
					}

					draClient.loadSearchRecords( current, date[0], date[1], date[2], recordIndex);
					return;
				}
			}

			if( LogConfig.verbose) {
				Log.v( TAG, "[Search DI] Device not matched, ignore");
			}
		}

		@Override
		public void onDeviceChanged( ConnectionConfig device) {}

		@Override
		public void onPushSupportChecked( ConnectionConfig device, boolean isOn) {}

		@Override
		public void onPushEventSettings( ConnectionConfig device, ConnectionInfo event) {}

		@Override
		public void onPushTokenResult( ConnectionConfig device, boolean isOn) {}

		@Override
		public void onPushTokenRegistered( ConnectionConfig device, String text, boolean isOn) {}
	}

	/* Receives decoded frame notifications for live and playback streams. */
	private class DeviceStreamListener implements Dra2JniLib.StreamListener {
		/**
		 * A frame from the current device updates that channel's size, overlay time and picture,
		 * but only in live mode.
		 */
		@Override
		@SuppressLint("WrongThread")
		public void onLiveFrame( long handle, int year, int month, int day, int hour, int minute, int second,
				int frameType, int channel, int width, int height, boolean timeValid) {
			ConnectionConfig device = PlaylistStore.findByLiveHandle( handle);
			if( device == null) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					// Live frames that arrive while playback is shown are dropped.
					if( playMode != 0) {
						return;
					}

					selectedIndex = -1;
					renderView.setChannelSize( channel, width, height);
					renderView.setOverlayPosition( channel, hour, minute, second);
					renderView.refreshChannel( channel);
					return;
				}
			}

			// Live frames from a device that is not current disconnect it, unless it is already
			// disconnecting.
			if( !device.isLiveDisconnecting()) {
				if( LogConfig.verbose) {
					Log.i( TAG, "[Live AV] Device not matched, disconnect");
				}

				sendMainMessage( HANDLE_DISCONNECT_DEVICE, device);
			}
		}

		/**
		 * A frame from the current device in playback mode moves the timeline and updates the
		 * channel. The timeline redraw is posted through the main handler.
		 */
		@Override
		@SuppressLint("WrongThread")
		public void onPlayFrame( long handle, int year, int month, int day, int hour, int minute, int second,
				int frameType, int channel, int width, int height, boolean timeValid) {
			ConnectionConfig device = PlaylistStore.findByPlayHandle( handle);
			if( device == null) {
				return;
			}

			ConnectionConfig current = PlaylistStore.getCurrent();
			if( current != null) {
				String uuid = current.deviceUuid;
				if( uuid != null && uuid.equals( device.deviceUuid)) {
					if( playMode != 1) {
						return;
					}

					// With a valid timestamp, frames from another date are dropped, and without a
					// play date none are accepted.
					if( timeValid) {
						if( playDateTime == null) {
							if( LogConfig.verbose) {
								Log.w( TAG, "Invalid action. timestamp is null.");
							}
							return;
						}

						// Example: while playing one day, a frame stamped with the next day is
						// dropped.
						if( playDateTime[0] != year || playDateTime[1] != month
							|| playDateTime[2] != day) {
							if( LogConfig.verbose) {
								Log.w( TAG,
									String.format( Locale.getDefault(),
									"Invalid action. timestamp not matched: %04d-%02d-%02d vs %04d-%02d-%02d",
									playDateTime[0], playDateTime[1], playDateTime[2], year, month, day));
							}
							return;
						}

						// The timeline moves when the frame's second differs from the second
						// stored in playDateTime.
						if( playDateTime[5] != second) {
							timelineView.updateTime( hour, minute, second);
							sendMainMessage( HANDLE_INVALIDATE_TIMELINE);
						}
					}

					selectedIndex = -1;
					renderView.setChannelSize( channel, width, height);
					renderView.setOverlayPosition( channel, hour, minute, second);
					renderView.refreshChannel( channel);
					return;
				}
			}

			// Playback frames from a device that is not current disconnect it, unless its playback
			// is already disconnecting.
			if( !device.isPlaybackDisconnecting()) {
				if( LogConfig.verbose) {
					Log.i( TAG, "[Play AV] Device not matched, disconnect");
				}

				sendMainMessage( HANDLE_DISCONNECT_DEVICE, device);
			}
		}
	}
}
