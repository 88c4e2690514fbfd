/*
 * Runs device connections through the native Dra2JniLib library as a message-driven state machine,
 * and turns its callbacks into results for the UI. Requests run on workHandler, which has its own
 * HandlerThread and makes the native connect, stop and delete calls. Results run on resultHandler,
 * which is bound to the looper of the thread that first calls getInstance. The native listener
 * methods update ConnectionConfig flags and post results, and ResultMessageHandler then calls
 * processConnect or processDisconnect to queue the next single work step: a connect goes live,
 * then search, then play, and a teardown goes play, then search, then live. A background loop
 * driven by MSG_CHECK_BACKGROUND takes one device at a time to check push support, register or
 * remove push tokens and check firmware, connecting and disconnecting it as needed.
 */
package com.lanvolio.unixbased.dra;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import app.connection.ConnectionConfig;
import app.connection.ConnectionInfo;
import app.connection.DayRecord;
import app.core.DeviceDatabase2;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import app.listener.DeviceCallback;
import app.ui.DsConverter;
import app.ui.LogConfig;

/**
 * Singleton that getInstance builds once and release clears. The constructor registers it as the
 * Dra2JniLib event listener, so every native live, search and play event and message reaches the
 * on...Event and on...Message methods further down, on whatever thread the native side uses.
 */
public class DraConnectionManager implements Dra2JniLib.EventListener {
    /**
     * Also used as the name of the worker HandlerThread.
     */
    private static final String TAG = "3R_DraUtil";

    /**
     * Message what codes shared by both handlers. The same code can mean different things on each
     * side: on workHandler MSG_LIVE_CONNECT asks for the native live connect, while on
     * resultHandler it reports that the live connect step finished and moves the state machine on.
     * The delete codes only ever go to workHandler, and MSG_CHECK_BACKGROUND only to
     * resultHandler.
     */
    private static final int MSG_CHECK_BACKGROUND = 6400;
    private static final int MSG_ABC_SUPPORT = 12032;
    private static final int MSG_ABC_UPDATE = 12033;
    private static final int MSG_ABC_CHANNEL = 12034;
    private static final int MSG_ABC_SET_DONE = 12035;
    private static final int MSG_ABC_REMOVE_DONE = 12036;
    private static final int MSG_ABC_LIST_DONE = 12037;
    private static final int MSG_ABC_CAM_INFO = 12038;
    private static final int MSG_PUSH_SUPPORT = 16384;
    private static final int MSG_TOKEN_REGISTERED = 16385;
    private static final int MSG_TOKEN_RESULT = 16386;
    private static final int MSG_PUSH_EVENT_GET = 16387;
    private static final int MSG_DEVICE_NAME = 17696;
    private static final int MSG_ALARM_STATUS = 17712;
    private static final int MSG_RECORD_STATUS = 17713;
    private static final int MSG_DEVICE_READY = 17728;
    private static final int MSG_SEARCH_START = 17824;
    private static final int MSG_SEARCH_READY = 17825;
    private static final int MSG_LIVE_CONNECT = 17856;
    private static final int MSG_PLAY_CONNECT = 17857;
    private static final int MSG_SEARCH_CONNECT = 17858;
    private static final int MSG_CONNECT_RETRY = 17870;
    private static final int MSG_CONNECT_ERROR = 17871;
    private static final int MSG_LIVE_DISCONNECT = 17872;
    private static final int MSG_PLAY_DISCONNECT = 17873;
    private static final int MSG_SEARCH_DISCONNECT = 17874;
    private static final int MSG_DISCONNECT_DONE = 17887;
    private static final int MSG_LIVE_DELETE = 17888;
    private static final int MSG_PLAY_DELETE = 17889;
    private static final int MSG_SEARCH_DELETE = 17890;
    private static final int MSG_AUDIO_CHANGED = 34304;
    private static final int MSG_FW_CHECK_SUPPORT = 36608;
    private static final int MSG_FW_VERSION = 36609;
    private static final int MSG_FW_SERVER_INFO = 36610;
    private static final int MSG_FW_RELEASE_NOTE = 36611;
    private static final int MSG_LIVE_INFO_CHANGED = 45568;
    private static final int MSG_LIVE_STATE_CHANGED = 45584;
    private static final int MSG_NO_LOGIN_INFO = 60672;

    /**
     * Delay in milliseconds before a scheduled MSG_CHECK_BACKGROUND step runs; sendMessageDelayed
     * takes milliseconds.
     */
    private static final int BACKGROUND_UPDATE_INTERVAL = 200;

    /**
     * Created lazily by getInstance and set back to null by release.
     */
    private static DraConnectionManager instance;

    /**
     * The one UI callback. Every result is passed on only while it is non-null; setCallback
     * replaces it and removeCallback clears it only for the listener that is currently set.
     */
    private DeviceCallback callback;
    /**
     * Second listener. It gets onDeviceLoaded when a token registration result is handled and
     * onDeviceUpdated when a firmware check result is final.
     */
    private DeviceEventListener deviceListener;

    /**
     * Runs on the worker thread and performs one native step per message: connect, stop or delete
     * the live, play or search handle of the ConnectionConfig carried in msg.obj.
     */
    private class WorkMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            ConnectionConfig device;
            // A message without a ConnectionConfig, or with an object of another type, ends up
            // with a null device and is logged and dropped.
            try {
                device = (ConnectionConfig) msg.obj;
            } catch (Exception e) {
                e.printStackTrace();
                device = null;
            }
            if (device == null) {
                Log.e(TAG, "No device info: " + msg.what);
                return false;
            }
            // Removes any further queued copies of the same request for the same device, so a
            // burst of identical requests posted before this one ran is carried out only once.
            workHandler.removeMessages(msg.what, msg.obj);

            switch (msg.what) {
                case MSG_LIVE_CONNECT:
                    connectLiveDevice(device);
                    break;
                case MSG_PLAY_CONNECT:
                    connectPlayDevice(device);
                    break;
                case MSG_SEARCH_CONNECT:
                    connectSearchDevice(device);
                    break;

                case MSG_LIVE_DISCONNECT:
                    disconnectLiveDevice(device);
                    break;
                case MSG_PLAY_DISCONNECT:
                    disconnectPlayDevice(device);
                    break;
                case MSG_SEARCH_DISCONNECT:
                    disconnectSearchDevice(device);
                    break;

                case MSG_LIVE_DELETE:
                    deleteLiveHandle(device);
                    break;
                case MSG_PLAY_DELETE:
                    deletePlayHandle(device);
                    break;
                case MSG_SEARCH_DELETE:
                    deleteSearchHandle(device);
                    break;

                default:
                    break;
            }
            // Returning false makes Handler go on to its own handleMessage, which does nothing for
            // a plain Handler, so the result has no effect.
            return false;
        }
    }

    /**
     * Runs on resultHandler's looper and moves each device's state machine on from the results
     * posted by the native callbacks and by the work steps. Most cases only forward to the
     * callbacks, while the connect and disconnect cases choose the next work step.
     */
    private class ResultMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            ConnectionConfig device;
            try {
                device = (ConnectionConfig) msg.obj;
            } catch (Exception e) {
                e.printStackTrace();
                device = null;
            }
            if (device == null) {
                Log.e(TAG, "No device info: " + msg.what);
                return false;
            }
            // The same de-duplication as on the worker side, keyed on the message code and the
            // device.
            resultHandler.removeMessages(msg.what, msg.obj);

            switch (msg.what) {
                // Background process
                case MSG_CHECK_BACKGROUND:
                    // Also drops the pending background checks of every device, not only this one.
                    // Several events can each schedule a check, and only one pass of
                    // runBackgroundProcess should follow them.
                    resultHandler.removeMessages(MSG_CHECK_BACKGROUND);
                    runBackgroundProcess(device);
                    break;

                case MSG_DEVICE_READY:
                    // Readiness is not reported while playback is being taken down.
                    if (callback != null && !device.isPlaybackDisconnecting()) {
                        callback.onDeviceReady(device);
                    }
                    break;

                // A teardown step finished, or the native side reported a disconnect. The checks
                // run in priority order: a forced reset continues the teardown, a connect that is
                // still requested restarts the connect chain, an explicit disconnect continues the
                // teardown, and the outcome is reported only when no flag remains. arg1 carries
                // the native error code from the disconnect events, while delete steps and
                // MSG_DISCONNECT_DONE leave it at 0. So a native disconnect with code 5 and no
                // flags set ends in onConnectError(device, 5), and a finished teardown ends in
                // onConnectionClosed.
                case MSG_DISCONNECT_DONE:
                case MSG_LIVE_DISCONNECT:
                case MSG_PLAY_DISCONNECT:
                case MSG_SEARCH_DISCONNECT:
                    if (device.liveResetPending || device.playbackResetPending) {
                        processDisconnect(device, msg.arg1);
                    } else if (device.liveRequested || device.playbackRequested) {
                        processConnect(device);
                    } else if (device.liveDisconnectRequested || device.playbackDisconnectRequested) {
                        processDisconnect(device, msg.arg1);
                    } else if (callback != null) {
                        if (msg.arg1 != 0) {
                            callback.onConnectError(device, msg.arg1);
                        } else {
                            callback.onConnectionClosed(device);
                        }
                    }
                    break;

                // A connect step finished, or a one-second retry fired. The priority is the same
                // as above, but nothing is reported when no flag is set; connect failures are
                // reported through MSG_CONNECT_ERROR instead.
                case MSG_LIVE_CONNECT:
                case MSG_PLAY_CONNECT:
                case MSG_CONNECT_RETRY:
                    if (device.liveResetPending || device.playbackResetPending) {
                        processDisconnect(device, 0);
                    } else if (device.liveRequested || device.playbackRequested) {
                        processConnect(device);
                    } else if (device.liveDisconnectRequested || device.playbackDisconnectRequested) {
                        processDisconnect(device, 0);
                    }
                    break;

                // The search connect result does not call processConnect. It only asks the search
                // handle to load its data, and the play connect is chained later from event 131075
                // in onSearchEvent.
                case MSG_SEARCH_CONNECT:
                    loadSearchDataInfo(device);
                    break;

                // Reports the failure, then starts a full disconnect when neither live nor play is
                // connected, so the device does not stay half set up with its handles allocated.
                case MSG_CONNECT_ERROR:
                    if (callback != null) {
                        callback.onConnectFailed(device);
                    }
                    if (!device.isLiveConnected() && !device.isPlayConnected()) {
                        disconnectDevice(device);
                    }
                    break;

                // arg1 is 1 for events 196613 and 458800 and 0 for 196614 and 458801; only 1
                // becomes true.
                case MSG_AUDIO_CHANGED:
                    if (callback != null) {
                        callback.onAudioChanged(device, msg.arg1 == 1);
                    }
                    break;
                case MSG_NO_LOGIN_INFO:
                    if (callback != null) {
                        callback.onLoginInfoMissing(device);
                    }
                    break;
                // Alarm and record updates are dropped while live is being taken down.
                case MSG_ALARM_STATUS:
                    if (callback != null && !device.isLiveDisconnecting()) {
                        callback.onAlarmStatus(device);
                    }
                    break;
                case MSG_RECORD_STATUS:
                    if (callback != null && !device.isLiveDisconnecting()) {
                        callback.onRecordChanged(device, msg.arg1 != 0);
                    }
                    break;
                // Stream start and search-ready updates are dropped while playback is being taken
                // down. MSG_SEARCH_READY is posted only after searchDataReady has been set true.
                case MSG_SEARCH_START:
                    if (callback != null && !device.isPlaybackDisconnecting()) {
                        callback.onStreamStarted(device);
                    }
                    break;
                case MSG_SEARCH_READY:
                    if (callback != null && !device.isPlaybackDisconnecting()) {
                        callback.onStreamStopped(device);
                    }
                    break;

                // arg1 is the native support result and is stored as it is. Only the value 1 goes
                // on to query the current channel; that answer is stored in the MSG_ABC_CHANNEL
                // case, which then reports. Any other value is reported at once.
                case MSG_ABC_SUPPORT:
                    device.abcSupport = msg.arg1;
                    if (device.abcSupport == 1) {
                        getAbcChannel(device);
                    } else if (callback != null) {
                        callback.onAbcUpdated(device);
                    }
                    break;
                case MSG_ABC_UPDATE:
                    if (callback != null) {
                        callback.onAbcUpdated(device);
                    }
                    break;
                case MSG_ABC_CHANNEL:
                    device.abcChannel = msg.arg1;
                    if (callback != null) {
                        callback.onAbcUpdated(device);
                    }
                    break;
                // After any of these three finish, the current channel is read again, and it is
                // reported through MSG_ABC_CHANNEL.
                case MSG_ABC_SET_DONE:
                case MSG_ABC_REMOVE_DONE:
                case MSG_ABC_LIST_DONE:
                    getAbcChannel(device);
                    break;
                // arg2 1 comes from live event 458916 and means that arg1 holds the channel mask.
                // arg2 0 comes from the countdown in onLiveMessage and asks for both the channel
                // list and the current channel instead of storing anything.
                case MSG_ABC_CAM_INFO:
                    if (msg.arg2 == 1) {
                        device.abcChannelMask = msg.arg1;
                        if (callback != null) {
                            callback.onAbcUpdated(device);
                        }
                    } else {
                        getAbcChannelList(device);
                        getAbcChannel(device);
                    }
                    break;

                case MSG_PUSH_SUPPORT:
                    if (callback != null) {
                        callback.onPushSupportChecked(device, msg.arg1 == 1);
                    }
                    break;
                case MSG_TOKEN_REGISTERED: {
                    // First character tells whether the key is registered, the rest is the topic
                    String uniqueKey = readDeviceUniqueKey();
                    boolean registered;
                    String topic;
                    // A null or empty key counts as not registered, with an empty topic. For
                    // example "1xyz" gives registered true and topic "xyz", while "0xyz" gives
                    // false but still passes topic "xyz" to the callback.
                    if (uniqueKey != null && !uniqueKey.isEmpty()) {
                        registered = uniqueKey.charAt(0) == '1';
                        topic = uniqueKey.substring(1);
                    } else {
                        topic = "";
                        registered = false;
                    }
                    // For a background task, the topic is stored only when registered.
                    // tokenRegisterTime becomes the current time, so the scan in
                    // startBackgroundProcess skips the device until setTokenUpdateTime raises the
                    // threshold past that time. The next background step is then scheduled.
                    if (device.backgroundTask) {
                        if (registered) {
                            device.pushDeviceId = topic;
                        }
                        device.tokenRegisterPending = false;
                        device.tokenRegisterTime = System.currentTimeMillis();

                        Message requestMsg = Message.obtain();
                        requestMsg.what = MSG_CHECK_BACKGROUND;
                        requestMsg.obj = device;
                        resultHandler.sendMessageDelayed(requestMsg, BACKGROUND_UPDATE_INTERVAL);
                    }
                    // The callbacks are told whether or not this was a background task.
                    if (callback != null) {
                        callback.onPushTokenRegistered(device, topic, registered);
                    }
                    if (deviceListener != null) {
                        deviceListener.onDeviceLoaded(device);
                    }
                    break;
                }
                case MSG_TOKEN_RESULT:
                    if (callback != null) {
                        callback.onPushTokenResult(device, msg.arg1 == 1);
                    }
                    break;
                // Reads the push send mode values from the native library. An invalid result is
                // still passed to the callback but does not overwrite device.pushSetting, which
                // applyPushEventSetting later sends back to the device.
                case MSG_PUSH_EVENT_GET: {
                    int[] infoValues = Dra2JniLib.getPushSendMode();
                    ConnectionInfo info = new ConnectionInfo(infoValues);
                    if (info.isValid()) {
                        device.pushSetting = info;
                    }
                    if (callback != null) {
                        callback.onPushEventSettings(device, info);
                    }
                    break;
                }

                // fwVersionCheckSupported was set by onLiveEvent from the same event just before
                // this message was posted. When it is supported, the version check runs and its
                // answer is handled as MSG_FW_VERSION; otherwise no update is assumed.
                case MSG_FW_CHECK_SUPPORT:
                    if (device.fwVersionCheckSupported) {
                        checkFirmwareUpdate(device);
                        break;
                    }
                    device.fwUpdateAvailable = false;
                    // fwCheckTime gets the same expression that startBackgroundProcess compares it
                    // with. It is then no longer below the threshold, and later scans skip the
                    // device until that expression returns a larger value.
                    device.fwCheckTime = DsConverter.dateToMillis(false, System.currentTimeMillis());
                    if (callback != null) {
                        callback.onDeviceChanged(device);
                    }
                    // A background firmware check ends here when the version check is not
                    // supported, and the next background step is scheduled so the loop goes on.
                    if (device.backgroundTask) {
                        device.fwCheckPending = false;

                        Message requestMsg = Message.obtain();
                        requestMsg.what = MSG_CHECK_BACKGROUND;
                        requestMsg.obj = device;
                        resultHandler.sendMessageDelayed(requestMsg, BACKGROUND_UPDATE_INTERVAL);
                    }
                    break;
                // arg1 1 means an update is available. The chain then goes on to server info and
                // then the release note, and the listeners are told only when MSG_FW_RELEASE_NOTE
                // arrives. With no update they are told now.
                case MSG_FW_VERSION:
                    device.fwUpdateAvailable = msg.arg1 == 1;
                    device.fwCheckTime = DsConverter.dateToMillis(false, System.currentTimeMillis());
                    if (device.fwUpdateAvailable) {
                        getUpdateServerInfo(device);
                        break;
                    }
                    if (callback != null) {
                        callback.onDeviceChanged(device);
                    }
                    if (deviceListener != null) {
                        deviceListener.onDeviceUpdated(device);
                    }
                    break;
                case MSG_FW_SERVER_INFO:
                    getUpdateReleaseNote(device);
                    break;
                // Last step of the update chain. The release note text read from the native
                // library is stored before the listeners are told.
                case MSG_FW_RELEASE_NOTE:
                    device.fwReleaseNote = readReleaseNote();
                    if (callback != null) {
                        callback.onDeviceChanged(device);
                    }
                    if (deviceListener != null) {
                        deviceListener.onDeviceUpdated(device);
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Listener separate from DeviceCallback. The MSG_TOKEN_REGISTERED, MSG_FW_VERSION and
     * MSG_FW_RELEASE_NOTE cases show when each method fires.
     */
    public interface DeviceEventListener {
        void onDeviceLoaded(ConnectionConfig device);

        void onDeviceUpdated(ConnectionConfig device);
    }

    /**
     * stopBackgroundProcess clears it and startBackgroundProcess sets it. While it is false,
     * runBackgroundProcess finishes its current device but does not pick the next one.
     */
    private boolean backgroundEnabled = true;
    /**
     * Decides whether scans include the firmware check. It is read from preferences when the
     * manager is built and changed by setFwCheckBackground.
     */
    private boolean fwCheckBackground = true;
    /**
     * Threshold for re-registering push tokens: a device is picked when its tokenRegisterTime is
     * below it. With the default 0, no device whose tokenRegisterTime is 0 or more is picked for
     * registration.
     */
    private long tokenUpdateTime = 0L;
    /**
     * Devices queued by removePushToken. startBackgroundProcess takes them in arrival order, but
     * only after no playlist device needs work. findDeviceByHandle also searches this list, so the
     * live events for these devices still reach them.
     */
    private final ArrayList<ConnectionConfig> pendingTokenRemovals = new ArrayList<>();
    /**
     * The one device the background loop is working on, or null when idle. While it is non-null,
     * startBackgroundProcess returns at once, so at most one device is handled at a time.
     */
    private ConnectionConfig backgroundDevice = null;

    /**
     * Runs the native connect, stop and delete calls on its own HandlerThread, away from the
     * result thread.
     */
    private final Handler workHandler;
    /**
     * Bound to the looper of the constructing thread, so every result message and the state
     * changes it drives run on the thread that first called getInstance.
     */
    private final Handler resultHandler;

    /**
     * The result handler takes Looper.myLooper(), so the thread that first calls getInstance must
     * have a looper. The constructor ends by registering this instance as the native event
     * listener.
     */
    private DraConnectionManager(Context context) {
        if (context != null) {
            // Read once at construction, with true as the default; a null context keeps the
            // field's default of true.
            fwCheckBackground = SettingsPrefs.getSettings(context).getBoolean("checkFwUpdateBackground", true);
        }
        // Create work handler
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // The thread is started first because HandlerThread.getLooper returns null for a thread
        // that has not been started.
        workHandler = new Handler(handlerThread.getLooper(), new WorkMessageHandler());

        // Create result handler
        resultHandler = new Handler(Looper.myLooper(), new ResultMessageHandler());

        // Register callback
        Dra2JniLib.setEventListener(this);
    }

    /**
     * Lazy singleton. The context matters only when the first instance is built, for the firmware
     * preference; later calls ignore it.
     */
    public static DraConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new DraConnectionManager(context);
        }
        return instance;
    }

    /**
     * Live work step. It returns without posting anything when live was not requested, another
     * step is in flight or a reset is pending.
     */
    private void connectLiveDevice(ConnectionConfig device) {
        if (device == null || !device.liveRequested
                || device.connecting || device.disconnecting
                || device.liveResetPending || device.playbackResetPending) {
            return;
        }

        // A new connect cancels any earlier live disconnect request.
        device.liveDisconnectRequested = false;

        // Pre-connection
        if (prepareLoginInfo(device) || device.needsAddressConfig()) {
            // Reached when no login id remains after falling back to the account credentials, or
            // when needsAddressConfig() is true. The UI is asked for login info instead of
            // connecting.
            device.connecting = false;
            Message resultMsg = Message.obtain(resultHandler, MSG_NO_LOGIN_INFO);
            resultMsg.obj = device;
            resultMsg.sendToTarget();
            return;
        }

        // The native handle is created once and kept across reconnects; only deleteLiveHandle sets
        // it back to 0.
        if (device.liveHandle == 0L) {
            device.liveHandle = Dra2JniLib.draLiveNew(0, 0);
        }

        // Connect
        if (!device.isLiveConnected()) {
            // connecting stays true until event 65537 in onLiveEvent clears it. Meanwhile every
            // other work step and dispatcher call for this device returns early.
            device.connecting = true;
            if (LogConfig.verbose) {
                switch (device.currentType) {
                    case 1:
                        Log.i(TAG, "Connect live by magic IP (old): " + device.magicId);
                        break;
                    case 2:
                        Log.i(TAG, "Connect live by public IP: " + device.publicIp + ":" + device.publicPort);
                        break;
                    case 3:
                        Log.i(TAG, "Connect live by local IP: " + device.localIp + ":" + device.localPort);
                        break;
                    case 4:
                        Log.i(TAG, "Connect live by relay (old): " + device.magicId);
                        break;
                    case 5:
                        Log.i(TAG, "Connect live by magic IP (old, switched): " + device.magicId);
                        break;
                    case 6:
                        Log.i(TAG, "Connect live by relay (old, switched): " + device.magicId);
                        break;
                    case 7:
                        Log.i(TAG, "Connect live by magic IP: (new)" + device.magicId);
                        break;
                    case 8:
                        Log.i(TAG, "Connect live by relay: (new)" + device.magicId);
                        break;
                    case 9:
                        Log.i(TAG, "Connect live by magic IP (new, switched): " + device.magicId);
                        break;
                    case 10:
                        Log.i(TAG, "Connect live by relay (new, switched): " + device.magicId);
                        break;
                    case 11:
                        Log.i(TAG, "Connect live by user data: " + device.userDataAddr + ":" + device.userDataPort);
                        break;
                    default:
                        break;
                }
            }

            // currentType 0 is not tried. The failure is reported through MSG_CONNECT_ERROR with
            // no native call, with connectFailures set to 15 and no reason text.
            if (device.currentType == 0) {
                device.connecting = false;

                device.connectFailures = 15;
                device.reasonText = null;
                Message resultMsg = Message.obtain(resultHandler, MSG_CONNECT_ERROR);
                resultMsg.obj = device;
                resultMsg.sendToTarget();
                return;
            }

            // The P2P settings go on the handle before the login, using the master host and port
            // and the fixed path string below.
            if (device.usesP2P()) {
                // Set instance info
                Dra2JniLib.draSetP2PMaster(device.liveHandle, device.getP2PMasterHost(), device.getP2PMasterPort(),
                        "cab/GetIPT-NetForClient");
                Dra2JniLib.draSetP2PConnectType(device.liveHandle, device.getP2PConnectType());
            }
            // With encryptedCredentials, the stored user and password strings are turned into byte
            // arrays and passed as the key and the vector of the encrypted login; otherwise they
            // are passed as plain strings.
            if (device.encryptedCredentials) {
                byte[] crypKey = Dra2JniLib.stringToByteArr(device.loginUser);
                byte[] crypVec = Dra2JniLib.stringToByteArr(device.loginPassword);
                Dra2JniLib.draSetLoginCrypted(device.liveHandle, device.getHost(), device.getPort(), crypKey, crypVec, 10);
            } else {
                Dra2JniLib.draSetLogin(device.liveHandle, device.getHost(), device.getPort(), device.loginUser, device.loginPassword, 10);
            }
            Dra2JniLib.draLiveDecodeInstance(device.liveHandle, 1, 0);
            Dra2JniLib.draSetCb(device.liveHandle, 0);

            Dra2JniLib.draLiveSetAvCb(device.liveHandle);
            Dra2JniLib.draLiveSetEventCb(device.liveHandle);
            Dra2JniLib.draLiveSetDecMode(device.liveHandle, 0);

            // Every handle setting is applied before the start. On a zero return nothing more
            // happens here, and the result comes later as event 65537 in onLiveEvent.
            int value = Dra2JniLib.draLiveStart(device.liveHandle);
            // A failed start marks live for reset. The first failure only queues deletion of the
            // handle: the delete posts MSG_LIVE_DISCONNECT, the reset path runs, and if
            // liveRequested is still set when MSG_DISCONNECT_DONE arrives, processConnect runs
            // again with a new handle. A second failure marks the background task as failed and
            // reports the error.
            if (value != 0) {
                Log.w(TAG, "Failed to start live: " + value);
                device.connecting = false;
                device.liveResetPending = true;
                if (device.firstAttempt) {
                    device.firstAttempt = false;
                    Message workMsg = Message.obtain(workHandler, MSG_LIVE_DELETE);
                    workMsg.obj = device;
                    workMsg.sendToTarget();
                } else {
                    device.backgroundFailed = true;

                    Message resultMsg = Message.obtain(resultHandler, MSG_CONNECT_ERROR);
                    resultMsg.obj = device;
                    resultMsg.sendToTarget();
                }
            }
        }
    }

    /**
     * Play work step. No login is set here: the play handle is created from the search handle's
     * client id and started against the search handle, which is why processConnect connects search
     * before play.
     */
    private void connectPlayDevice(ConnectionConfig device) {
        if (device == null || !device.playbackRequested
                || device.connecting || device.disconnecting
                || device.liveResetPending || device.playbackResetPending) {
            return;
        }

        device.playbackDisconnectRequested = false;

        if (device.playHandle == 0L) {
            device.playHandle = Dra2JniLib.draPlayNew(Dra2JniLib.draClientId(device.searchHandle));
        }

        // Connect
        if (!device.isPlayConnected()) {
            device.connecting = true;
            if (LogConfig.verbose) {
                switch (device.currentType) {
                    case 1:
                        Log.i(TAG, "Connect play by magic IP (old): " + device.magicId);
                        break;
                    case 2:
                        Log.i(TAG, "Connect play by public IP: " + device.publicIp + ":" + device.publicPort);
                        break;
                    case 3:
                        Log.i(TAG, "Connect play by local IP: " + device.localIp + ":" + device.localPort);
                        break;
                    case 4:
                        Log.i(TAG, "Connect play by relay (old): " + device.magicId);
                        break;
                    case 5:
                        Log.i(TAG, "Connect play by magic IP (old, switched): " + device.magicId);
                        break;
                    case 6:
                        Log.i(TAG, "Connect play by relay (old, switched): " + device.magicId);
                        break;
                    case 7:
                        Log.i(TAG, "Connect play by magic IP: (new)" + device.magicId);
                        break;
                    case 8:
                        Log.i(TAG, "Connect play by relay: (new)" + device.magicId);
                        break;
                    case 9:
                        Log.i(TAG, "Connect play by magic IP (new, switched): " + device.magicId);
                        break;
                    case 10:
                        Log.i(TAG, "Connect play by relay (new, switched): " + device.magicId);
                        break;
                    case 11:
                        Log.i(TAG, "Connect live by user data: " + device.userDataAddr + ":" + device.userDataPort);
                        break;
                    default:
                        break;
                }
            }

            if (device.currentType == 0) {
                device.connecting = false;

                device.connectFailures = 15;
                device.reasonText = null;
                Message resultMsg = Message.obtain(resultHandler, MSG_CONNECT_ERROR);
                resultMsg.obj = device;
                resultMsg.sendToTarget();
                return;
            }

            if (device.usesP2P()) {
                Dra2JniLib.draSetP2PMaster(device.playHandle, device.getP2PMasterHost(), device.getP2PMasterPort(),
                        "cab/GetIPT-NetForClient");
                Dra2JniLib.draSetP2PConnectType(device.playHandle, device.getP2PConnectType());
            }
            Dra2JniLib.draPlayDecodeInstance(device.playHandle, 1);
            Dra2JniLib.draSetCb(device.playHandle, 2);

            Dra2JniLib.draPlaySetAvCb(device.playHandle);
            Dra2JniLib.draPlaySetEventCb(device.playHandle);
            Dra2JniLib.draPlaySetDecMode(device.playHandle, 0);
            // Uses the same eventRecordsOnly flag that the search step passes to
            // draSearchSetFilterRei.
            Dra2JniLib.draPlaySetErecOnly(device.playHandle, device.eventRecordsOnly ? 1 : 0);

            // Started with both handles; the outcome comes later as event 65537 in onPlayEvent.
            int value = Dra2JniLib.draPlayStart(device.playHandle, device.searchHandle);
            // The first failure queues deletion of the play handle so the reset path can retry; a
            // repeat failure reports MSG_CONNECT_ERROR. Unlike the live and search steps, this
            // step does not set backgroundFailed.
            if (value != 0) {
                Log.w(TAG, "Failed to start play: " + value);
                device.connecting = false;
                device.playbackResetPending = true;
                if (device.firstAttempt) {
                    device.firstAttempt = false;
                    Message workMsg = Message.obtain(workHandler, MSG_PLAY_DELETE);
                    workMsg.obj = device;
                    workMsg.sendToTarget();
                } else {
                    Message resultMsg = Message.obtain(resultHandler, MSG_CONNECT_ERROR);
                    resultMsg.obj = device;
                    resultMsg.sendToTarget();
                }
            }
        }
    }

    /**
     * Search work step. Like live, it does its own login, and its handle later feeds the play
     * handle's creation and start.
     */
    private void connectSearchDevice(ConnectionConfig device) {
        if (device == null || !device.playbackRequested
                || device.connecting || device.disconnecting
                || device.liveResetPending || device.playbackResetPending) {
            return;
        }

        device.playbackDisconnectRequested = false;

        // Pre-connection
        if (prepareLoginInfo(device) || device.needsAddressConfig()) {
            device.connecting = false;
            Message resultMsg = Message.obtain(resultHandler, MSG_NO_LOGIN_INFO);
            resultMsg.obj = device;
            resultMsg.sendToTarget();
            return;
        }

        // The handle is created once; only deleteSearchHandle sets it back to 0.
        if (device.searchHandle == 0L) {
            device.searchHandle = Dra2JniLib.draSearchNew(0);
        }

        // Connect
        if (!device.isSearchConnected()) {
            device.connecting = true;
            if (LogConfig.verbose) {
                switch (device.currentType) {
                    case 1:
                        Log.i(TAG, "Connect search by magic IP (old): " + device.magicId);
                        break;
                    case 2:
                        Log.i(TAG, "Connect search by public IP: " + device.publicIp + ":" + device.publicPort);
                        break;
                    case 3:
                        Log.i(TAG, "Connect search by local IP: " + device.localIp + ":" + device.localPort);
                        break;
                    case 4:
                        Log.i(TAG, "Connect search by relay (old): " + device.magicId);
                        break;
                    case 5:
                        Log.i(TAG, "Connect search by magic IP (old, switched): " + device.magicId);
                        break;
                    case 6:
                        Log.i(TAG, "Connect search by relay (old, switched): " + device.magicId);
                        break;
                    case 7:
                        Log.i(TAG, "Connect search by magic IP: (new)" + device.magicId);
                        break;
                    case 8:
                        Log.i(TAG, "Connect search by relay: (new)" + device.magicId);
                        break;
                    case 9:
                        Log.i(TAG, "Connect search by magic IP (new, switched): " + device.magicId);
                        break;
                    case 10:
                        Log.i(TAG, "Connect search by relay (new, switched): " + device.magicId);
                        break;
                    case 11:
                        Log.i(TAG, "Connect live by user data: " + device.userDataAddr + ":" + device.userDataPort);
                        break;
                    default:
                        break;
                }
            }

            if (device.currentType == 0) {
                device.connecting = false;

                device.connectFailures = 15;
                device.reasonText = null;
                Message resultMsg = Message.obtain(resultHandler, MSG_CONNECT_ERROR);
                resultMsg.obj = device;
                resultMsg.sendToTarget();
                return;
            }

            if (device.usesP2P()) {
                Dra2JniLib.draSetP2PMaster(device.searchHandle, device.getP2PMasterHost(), device.getP2PMasterPort(),
                        "cab/GetIPT-NetForClient");
                Dra2JniLib.draSetP2PConnectType(device.searchHandle, device.getP2PConnectType());
            }
            if (device.encryptedCredentials) {
                byte[] crypKey = Dra2JniLib.stringToByteArr(device.loginUser);
                byte[] crypVec = Dra2JniLib.stringToByteArr(device.loginPassword);
                Dra2JniLib.draSetLoginCrypted(device.searchHandle, device.getHost(), device.getPort(), crypKey, crypVec, 10);
            } else {
                Dra2JniLib.draSetLogin(device.searchHandle, device.getHost(), device.getPort(), device.loginUser, device.loginPassword, 10);
            }
            Dra2JniLib.draSetCb(device.searchHandle, 1);
            Dra2JniLib.draSearchSetFilterRei(device.searchHandle, device.eventRecordsOnly ? 1 : 0);

            // The outcome comes later as event 65537 in onSearchEvent.
            int value = Dra2JniLib.draSearchConnect(device.searchHandle);
            if (value != 0) {
                Log.w(TAG, "Failed to connect search: " + value);
                device.connecting = false;
                device.playbackResetPending = true;
                if (device.firstAttempt) {
                    device.firstAttempt = false;
                    Message workMsg = Message.obtain(workHandler, MSG_SEARCH_DELETE);
                    workMsg.obj = device;
                    workMsg.sendToTarget();
                } else {
                    device.backgroundFailed = true;

                    Message resultMsg = Message.obtain(resultHandler, MSG_CONNECT_ERROR);
                    resultMsg.obj = device;
                    resultMsg.sendToTarget();
                }
            }
        }
    }

    /**
     * Work step that stops live. It goes ahead only when a reset is pending, or when a disconnect
     * was requested without a connect request. When both are requested, the connect wins and the
     * disconnect request is dropped.
     */
    private void disconnectLiveDevice(ConnectionConfig device) {
        if (device == null
                || device.connecting || device.disconnecting) {
            return;
        }

        if (device.liveDisconnectRequested) {
            if (device.liveRequested) {
                device.liveDisconnectRequested = false;
                if (!device.liveResetPending) {
                    return;
                }
            }
        } else if (!device.liveResetPending) {
            return;
        }

        // Video and audio are stopped while the handle still counts as connected, because stopShow
        // acts only on connected handles.
        stopShow(device);

        // An accepted stop sets disconnecting, which blocks other steps until event 65538 in
        // onLiveEvent clears it. processDisconnect queues this step only while live is connected.
        if (device.isLiveConnected()) {
            device.disconnecting = true;
            int value = Dra2JniLib.draLiveStop(device.liveHandle);
            // A refused stop is treated as already disconnected and reported at once, so the state
            // machine goes on without a native event.
            if (value != 0) {
                Log.w(TAG, "Failed to disconnect live: " + device.name + " (" + value + ")");
                device.disconnecting = false;

                device.liveConnected = false;
                device.liveShowing = false;
                Message resultMsg = Message.obtain(resultHandler, MSG_LIVE_DISCONNECT);
                resultMsg.obj = device;
                resultMsg.sendToTarget();
            }
        }
    }

    /**
     * The same rules as disconnectLiveDevice, applied to the playback flags and the play handle.
     */
    private void disconnectPlayDevice(ConnectionConfig device) {
        if (device == null
                || device.connecting || device.disconnecting) {
            return;
        }

        if (device.playbackDisconnectRequested) {
            if (device.playbackRequested) {
                device.playbackDisconnectRequested = false;
                if (!device.playbackResetPending) {
                    return;
                }
            }
        } else if (!device.playbackResetPending) {
            return;
        }

        stopShow(device);

        // Cleared even when play is not connected, so showPlayback refuses to start until new
        // search data is loaded.
        device.searchDataReady = false;

        if (device.isPlayConnected()) {
            device.disconnecting = true;
            int value = Dra2JniLib.draPlayStop(device.playHandle);
            if (value != 0) {
                Log.w(TAG, "Failed to disconnect play: " + device.name + " (" + value + ")");
                device.disconnecting = false;

                device.playConnected = false;
                device.searchDataReady = false;
                device.playShowing = false;
                Message resultMsg = Message.obtain(resultHandler, MSG_PLAY_DISCONNECT);
                resultMsg.obj = device;
                resultMsg.sendToTarget();
            }
        }
    }

    /**
     * The same rules as the play version, applied to the search handle; processDisconnect queues
     * the play teardown before this one.
     */
    private void disconnectSearchDevice(ConnectionConfig device) {
        if (device == null
                || device.connecting || device.disconnecting) {
            return;
        }

        if (device.playbackDisconnectRequested) {
            if (device.playbackRequested) {
                device.playbackDisconnectRequested = false;
                if (!device.playbackResetPending) {
                    return;
                }
            }
        } else if (!device.playbackResetPending) {
            return;
        }

        device.searchDataReady = false;

        if (device.isSearchConnected()) {
            device.disconnecting = true;
            int value = Dra2JniLib.draSearchDisconnect(device.searchHandle);
            if (value != 0) {
                Log.w(TAG, "Failed to disconnect search: " + device.name + " (" + value + ")");
                device.disconnecting = false;

                device.searchConnected = false;
                device.searchDataReady = false;
                device.playShowing = false;
                Message resultMsg = Message.obtain(resultHandler, MSG_SEARCH_DISCONNECT);
                resultMsg.obj = device;
                resultMsg.sendToTarget();
            }
        }
    }

    /**
     * Live events can come for devices that are not in the playlist: the device in the background
     * loop and the devices queued for token removal. Those are matched only on the low 31 bits of
     * the handle, so 0x80000005 and 0x00000005 count as the same handle.
     */
    private ConnectionConfig findDeviceByHandle(long handle) {
        ConnectionConfig device = PlaylistStore.findByLiveHandle(handle);
        if (device != null) {
            return device;
        }
        handle &= 0x7fffffffL;
        ConnectionConfig current = backgroundDevice;
        if (current != null && (current.liveHandle & 0x7fffffffL) == handle) {
            return current;
        }
        for (ConnectionConfig pending : pendingTokenRemovals) {
            if ((pending.liveHandle & 0x7fffffffL) == handle) {
                return pending;
            }
        }
        return null;
    }

    /**
     * Connect dispatcher, run again after every connect result. Each call queues at most one work
     * step, in the order live, search, play, and when nothing remains it clears the request flags
     * and reports onConnected. For connectDevice(d, true, true) the passes are live, then search,
     * then play (posted after search event 131075), then completion.
     */
    private void processConnect(ConnectionConfig device) {
        if (device == null || !device.hasConnectFlag()) {
            // Device has not connect flag
            if (LogConfig.verbose) Log.w(TAG, "Device has no connect flag");
            return;
        } else if (device.liveResetPending || device.playbackResetPending) {
            // Device has pre disconnect flag
            if (LogConfig.verbose) Log.w(TAG, "Device has pre disconnect flag, waiting for");
            return;
        } else if (device.connecting || device.disconnecting) {
            // Device is connecting/disconnecting
            if (LogConfig.verbose) {
                Log.i(TAG, device.name + " device process "
                                + (device.connecting ? "connecting" : "disconnecting")
                                + ". Wait for connect."
                );
            }
            return;
        }

        if (!device.isLiveConnected() && device.liveRequested) {
            // Need connect live
            Message workMsg = Message.obtain(workHandler, MSG_LIVE_CONNECT);
            workMsg.obj = device;
            workMsg.sendToTarget();
        } else if (!device.isSearchConnected() && device.playbackRequested) {
            // Need connect search
            Message workMsg = Message.obtain(workHandler, MSG_SEARCH_CONNECT);
            workMsg.obj = device;
            workMsg.sendToTarget();
        } else if (!device.isPlayConnected() && device.playbackRequested) {
            // Need connect play
            Message workMsg = Message.obtain(workHandler, MSG_PLAY_CONNECT);
            workMsg.obj = device;
            workMsg.sendToTarget();
        } else {
            // Connection complete
            device.connecting = false;
            device.liveRequested = false;
            device.playbackRequested = false;

            if (LogConfig.verbose) Log.v(TAG, device.name + " device connection complete");

            if (callback != null) {
                callback.onConnected(device);
            }
        }
    }

    /**
     * Teardown dispatcher, run again after every teardown result. Each call queues one step in the
     * order stop play, delete play, stop search, delete search, stop live, delete live. When
     * nothing is left, it clears the reset and disconnect flags and posts MSG_DISCONNECT_DONE.
     */
    private void processDisconnect(ConnectionConfig device, int reason) {
        if (device == null || !device.isAnyActive()) {
            // Device has not disconnect flag
            if (LogConfig.verbose) Log.w(TAG, "Device has no disconnect flag");
            return;
        } else if (device.connecting || device.disconnecting) {
            // Device is connecting/disconnecting
            if (LogConfig.verbose) {
                Log.i(TAG, device.name + " device process "
                                + (device.connecting ? "connecting" : "disconnecting")
                                + ". Wait for disconnect."
                );
            }
            return;
        }

        if (device.isPlayConnected() && device.isPlaybackDisconnecting()) {
            // Need disconnect play
            Message workMsg = Message.obtain(workHandler, MSG_PLAY_DISCONNECT);
            workMsg.obj = device;
            workMsg.sendToTarget();
        } else if (device.isPlaybackDisconnecting() && device.playHandle != 0L) {
            // Need delete play
            Message workMsg = Message.obtain(workHandler, MSG_PLAY_DELETE);
            workMsg.obj = device;
            workMsg.sendToTarget();
        } else if (device.isSearchConnected() && device.isPlaybackDisconnecting()) {
            // Need disconnect search
            Message workMsg = Message.obtain(workHandler, MSG_SEARCH_DISCONNECT);
            workMsg.obj = device;
            workMsg.sendToTarget();
        } else if (device.isPlaybackDisconnecting() && device.searchHandle != 0L) {
            // Need delete search
            Message workMsg = Message.obtain(workHandler, MSG_SEARCH_DELETE);
            workMsg.obj = device;
            workMsg.sendToTarget();
        } else {
            // The playback side is finished, so its reset and disconnect flags are cleared before
            // live is looked at.
            device.playbackResetPending = false;
            device.playbackDisconnectRequested = false;

            if (device.isLiveConnected() && device.isLiveDisconnecting()) {
                // Need disconnect live
                Message workMsg = Message.obtain(workHandler, MSG_LIVE_DISCONNECT);
                workMsg.obj = device;
                workMsg.sendToTarget();
            } else if (device.isLiveDisconnecting() && device.liveHandle != 0L) {
                // Need delete live
                Message workMsg = Message.obtain(workHandler, MSG_LIVE_DELETE);
                workMsg.obj = device;
                workMsg.sendToTarget();
            } else {
                // Disconnection complete
                device.disconnecting = false;
                device.liveResetPending = false;
                device.liveDisconnectRequested = false;

                if (LogConfig.verbose) Log.v(TAG, device.name + " device disconnection complete");

                // MSG_DISCONNECT_DONE goes back through the result handler. It reconnects if a
                // connect was requested in the meantime; otherwise it reports onConnectionClosed,
                // since arg1 is 0.
                Message resultMsg = Message.obtain(resultHandler, MSG_DISCONNECT_DONE);
                resultMsg.obj = device;
                resultMsg.sendToTarget();
            }
        }
    }

    // Fills missing login info from the account info; returns true when there is still no login id
    private boolean prepareLoginInfo(ConnectionConfig device) {
        // Example: loginUser "" with username "guest" becomes "guest" and false is returned; if
        // username is also null or empty, true is returned.
        if (device.loginUser == null || device.loginUser.isEmpty()) {
            device.loginUser = device.username;
        }
        if (device.loginPassword == null || device.loginPassword.isEmpty()) {
            device.loginPassword = device.password;
        }
        return device.loginUser == null || device.loginUser.isEmpty();
    }

    /**
     * Read when the registration event arrives and parsed in the MSG_TOKEN_REGISTERED case.
     */
    private String readDeviceUniqueKey() {
        byte[] arr = Dra2JniLib.getDeviceUniqueKey();
        return Dra2JniLib.byteArrToString(arr);
    }

    private String readReleaseNote() {
        byte[] arr = Dra2JniLib.getReleaseNote();
        return Dra2JniLib.byteArrToString(arr);
    }

    /**
     * Work step that frees the live handle. The flags are cleared even when the handle is already
     * 0, and MSG_LIVE_DISCONNECT is posted with arg1 0 so the result handler runs the state
     * machine again.
     */
    private void deleteLiveHandle(ConnectionConfig device) {
        if (device == null) {
            return;
        }

        device.liveShowing = false;

        if (device.liveHandle != 0L) {
            Dra2JniLib.draLiveDelete(device.liveHandle);
        }
        device.liveConnected = false;
        device.liveHandle = 0L;

        Message resultMsg = Message.obtain(resultHandler, MSG_LIVE_DISCONNECT);
        resultMsg.obj = device;
        resultMsg.sendToTarget();
    }

    /**
     * The same for play; the search data flag is cleared too, because showPlayback needs play.
     */
    private void deletePlayHandle(ConnectionConfig device) {
        if (device == null) {
            return;
        }

        device.searchDataReady = false;
        device.playShowing = false;

        if (device.playHandle != 0L) {
            Dra2JniLib.draPlayDelete(device.playHandle);
        }
        device.playConnected = false;
        device.playHandle = 0L;

        Message resultMsg = Message.obtain(resultHandler, MSG_PLAY_DISCONNECT);
        resultMsg.obj = device;
        resultMsg.sendToTarget();
    }

    /**
     * The same for search; play showing is cleared too, because playback depends on the search
     * handle.
     */
    private void deleteSearchHandle(ConnectionConfig device) {
        if (device == null) {
            return;
        }

        device.searchDataReady = false;
        device.playShowing = false;

        if (device.searchHandle != 0L) {
            Dra2JniLib.draSearchDelete(device.searchHandle);
        }
        device.searchConnected = false;
        device.searchHandle = 0L;

        Message resultMsg = Message.obtain(resultHandler, MSG_SEARCH_DISCONNECT);
        resultMsg.obj = device;
        resultMsg.sendToTarget();
    }

    /**
     * Forces the local state to disconnected without waiting for native events, marks both sides
     * for reset and starts the teardown.
     */
    private void resetConnection(ConnectionConfig device) {
        if (LogConfig.verbose) Log.w(TAG, "[CONN - DRA] DRA connection forced reset");

        device.connecting = false;
        device.disconnecting = false;

        // Reset connected flag
        device.liveResetPending = true;
        device.playbackResetPending = true;
        device.liveConnected = false;
        device.searchConnected = false;
        device.playConnected = false;

        processDisconnect(device, 0);
    }

    /**
     * One step of the background loop for one device. Each branch starts a single native request
     * and returns; the event that answers schedules MSG_CHECK_BACKGROUND, which calls this method
     * again. When no branch applies, the device's task flags are cleared and the scan moves on to
     * the next device.
     */
    private void runBackgroundProcess(ConnectionConfig device) {
        if (LogConfig.verbose) Log.i(TAG, "[CONN - DRA] Background process: " + device.name);
        backgroundDevice = device;

        // The connected branches run in priority order: remove token, check push support, register
        // token, check firmware, then disconnect a device that nobody is using.
        if (device.isLiveConnected()) {
            // Device is connected
            if (device.tokenRemovePending) {
                // Need remove push token
                Dra2JniLib.draLiveRemovePushToken(device.liveHandle,
                        PlaylistStore.getCurrentToken());
                // The loop waits for event 458885 in onLiveEvent, which clears tokenRemovePending
                // and posts the next step.
                return;
            } else if (device.pushSupported && device.tokenRegisterTime == 0L) {
                // Need check push support
                checkPushSupport(device);
                // tokenRegisterTime 0 means support was never checked. The answer, event 458884,
                // sets it to 1 and schedules the next step.
                return;
            } else if (device.pushSupported && device.tokenRegisterPending) {
                // Need request token/check token
                int result = registerPushToken(device, PlaylistStore.getCurrentToken(), PlaylistStore.getPreviousToken());
                // A non-zero return (live down, no token, notifications not allowed or a native
                // error) drops registration for this round and goes straight to the next step. A
                // zero return waits for event 458882.
                if (result != 0) {
                    device.tokenRegisterPending = false;
                    runBackgroundProcess(device);
                }
                return;
            } else if (device.fwCheckPending) {
                // Need request firmware update support
                if (device.fwVersionCheckSupported) {
                    checkFirmwareUpdate(device);
                } else {
                    checkUpdateSupport(device);
                }
                return;
            } else if (!device.inUse) {
                // Save device and disconnect
                DeviceDatabase2.saveDevice(device, true);
                // A device that is not in use is saved and disconnected. Its live disconnect event
                // schedules another step, which finds it unconnected with no work pending and
                // finishes it.
                disconnectDevice(device);
                return;
            }
        } else {
            // Device is not connected
            if (!device.backgroundFailed
                    && (device.tokenRegisterPending || device.tokenRemovePending || device.fwCheckPending)) {
                // Need connect device
                if (!device.detailsLoaded) {
                    DeviceDatabase2.fillDeviceDetails(device);
                }
                // Connects live only, and only while work is pending and no earlier attempt
                // failed. The live connect event then schedules the next step.
                connectDevice(device, true, false);
                return;
            }
        }

        // Nothing left to do for this device. Continue with next device.
        device.tokenRegisterPending = false;
        device.tokenRemovePending = false;
        device.fwCheckPending = false;
        device.backgroundTask = false;

        // backgroundDevice must be released before startBackgroundProcess, because that method
        // returns at once while it is set.
        backgroundDevice = null;

        if (backgroundEnabled) {
            startBackgroundProcess();
        }
    }

    /**
     * Asks live for push support; the answer is event 458884. Without a live connection it reports
     * false through the callback, possibly with a null device, and returns -1.
     */
    public int checkPushSupport(ConnectionConfig device) {
        if (device != null && device.isLiveConnected()) {
            return Dra2JniLib.draLiveCheckPushSupport(device.liveHandle);
        } else {
            Log.w(TAG, "Failed to check support push notification: device not logged in");
            if (callback != null) {
                callback.onPushSupportChecked(device, false);
            }
        }
        return -1;
    }

    /**
     * Changes which channels an open view shows without restarting it. The change goes to live
     * when live is showing, otherwise to play.
     */
    public void showDeviceVideo(ConnectionConfig device, int device2Show, int channel2Show) {
        if (device == null) {
            return;
        }

        // Without highRes1Div, the device2Show bits are merged into channel2Show: device2Show 4
        // and channel2Show 1 become 0 and 5.
        if (!device.highRes1Div && device2Show > 0) {
            channel2Show |= device2Show;
            device2Show = 0;
        }

        if (device.liveShowing && device.isLiveConnected()) {
            Dra2JniLib.draLiveShowEx(device.liveHandle, device2Show, channel2Show, 0);
        } else if (device.playShowing && device.isPlayConnected()) {
            Dra2JniLib.draPlayShowEx(device.playHandle, device2Show, channel2Show);
        }
    }

    /**
     * Returns the native request result, or -1 without a live connection; the answer is handled as
     * MSG_FW_CHECK_SUPPORT after event 458900.
     */
    public int checkUpdateSupport(ConnectionConfig device) {
        if (device != null && device.isLiveConnected()) {
            return Dra2JniLib.draLiveCheckUpdateSupport(device.liveHandle);
        } else {
            Log.w(TAG, "Failed to check update support: device not logged in");
        }
        return -1;
    }

    /**
     * Starts or resumes the background loop. It picks the first playlist device that has not
     * failed, is not in use and has autoLogin, and that needs token registration or a firmware
     * check; failing that, it picks the oldest queued token removal. The chosen device becomes
     * backgroundDevice, and its first step runs after BACKGROUND_UPDATE_INTERVAL.
     */
    public void startBackgroundProcess() {
        if (LogConfig.verbose) {
            Log.i(TAG, "[CONN - DRA] Start background process: "
                    + (backgroundDevice != null ? "busy" : "idle"));
        }
        backgroundEnabled = true;
        // A device is already being handled; when it finishes, runBackgroundProcess calls this
        // method again.
        if (backgroundDevice != null) {
            // Busy. Waiting for result.
            return;
        }

        // Find background process to update token
        for (ConnectionConfig device : PlaylistStore.getItems()) {
            if (device.backgroundFailed || device.inUse) {
                continue;
            }
            if (!device.autoLogin) {
                continue;
            }

            // Example: with tokenUpdateTime 1000, a device registered at 900 is picked and one
            // registered at 1000 is not.
            if (device.pushSupported && device.tokenRegisterTime < tokenUpdateTime) {
                device.backgroundTask = true;
                device.tokenRegisterPending = true;
            }
            // The firmware is checked in the background at most once a day.
            if (fwCheckBackground && device.fwCheckTime < DsConverter.dateToMillis(false, System.currentTimeMillis())) {
                device.backgroundTask = true;
                device.fwCheckPending = true;
            }
            if (device.backgroundTask) {
                backgroundDevice = device;
                Message resultMsg = Message.obtain();
                resultMsg.what = MSG_CHECK_BACKGROUND;
                resultMsg.obj = device;
                resultHandler.sendMessageDelayed(resultMsg, BACKGROUND_UPDATE_INTERVAL);
                return;
            }
        }

        // Find background process to remove queued token
        if (!pendingTokenRemovals.isEmpty()) {
            // Queued removals run only when no playlist device needs work. Each one starts with
            // only tokenRemovePending set.
            ConnectionConfig device = pendingTokenRemovals.remove(0);
            backgroundDevice = device;
            device.backgroundTask = true;
            device.tokenRegisterPending = false;
            device.tokenRemovePending = true;
            device.fwCheckPending = false;

            Message resultMsg = Message.obtain();
            resultMsg.what = MSG_CHECK_BACKGROUND;
            resultMsg.obj = backgroundDevice;
            resultHandler.sendMessageDelayed(resultMsg, BACKGROUND_UPDATE_INTERVAL);
            return;
        }

        // Complete. No need to update
        backgroundDevice = null;
    }

    /**
     * Public entry point for a connect. live asks for the live stream and search asks for
     * playback, which means search and then play. The UI hears onConnecting before any work
     * starts.
     */
    public void connectDevice(ConnectionConfig device, boolean live, boolean search) {
        if (LogConfig.verbose) {
            Log.i(TAG, "[CONN - DRA] Connect device: "
                    + (device == null ? "null" : device.name)
                    + " (loaded: " + (device != null && device.detailsLoaded) + ")"
            );
        }

        if (device == null) {
            return;
        }

        if (callback != null) {
            callback.onConnecting(device);
        }

        if (!device.detailsLoaded) {
            Log.i(TAG, "Load additional info");
            DeviceDatabase2.fillDeviceDetails(device);
        }

        // The per-attempt state is reset, so the first native start failure of this connect gets
        // one retry with a new handle.
        device.firstAttempt = true;
        device.connectFailures = 0;
        device.reasonText = null;

        device.liveRequested = live;
        device.playbackRequested = search;

        // When several connect methods exist, the order is rebuilt from currentType. A negative
        // currentType or no next type fails at once, with no native call.
        if (device.hasAlternativeMethods()) {
            device.setConnectOrder(device.currentType);
            if (device.currentType < 0 || !device.hasNextType) {
                if (callback != null) {
                    callback.onConnectFailed(device);
                }
                return;
            }
        }

        processConnect(device);
    }

    /**
     * Backs up live to pathName; returns true only when both the naming call and the start call
     * return 0.
     */
    public boolean startLiveBackup(ConnectionConfig device, String pathName) {
        if (device == null || !device.isLiveConnected()) {
            return false;
        }

        int ret = Dra2JniLib.draLiveSetBackupName(device.liveHandle, null, pathName);
        if (ret != 0) {
            return false;
        }

        ret = Dra2JniLib.draLiveStartBackup(device.liveHandle, 1);
        return ret == 0;
    }

    /**
     * Starts the live display. The audio channel is saved because stopShow mutes by setting it to
     * -1, and it is restored so the chosen audio carries over to the new view.
     */
    public void showLive(ConnectionConfig device, int device2Show, int channel2Show) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }

        int camera = device.audioChannel;
        stopShow(device);

        device.liveShowing = true;
        device.audioChannel = camera;

        if (!device.highRes1Div && device2Show > 0) {
            channel2Show |= device2Show;
            device2Show = 0;
        }

        Dra2JniLib.draLiveAudio(device.liveHandle, camera);
        // The iframeOnly choice from setSkipMode is applied again every time a view starts.
        Dra2JniLib.draLiveSetSkipp(device.liveHandle, -1, device.iframeOnly ? 1 : 0);
        Dra2JniLib.draLiveSetDecMode(device.liveHandle, 0);
        Dra2JniLib.draLiveShowEx(device.liveHandle, device2Show, channel2Show, 0);
    }

    /**
     * Starts the playback display; it needs search and play connected and the search data loaded.
     * time is read at indexes 3, 4 and 5 as hours, minutes and seconds, so it must have at least 6
     * entries.
     */
    public void showPlayback(ConnectionConfig device, int device2Show, int channel2Show, int[] time, double playbackRate) {
        if (device == null || !device.isSearchConnected() || !device.isPlayConnected() || !device.searchDataReady) {
            return;
        }

        // Example: 1, 30 and 15 at indexes 3 to 5 give 3600 + 1800 + 15 = 5415 seconds.
        double seekPosition = time[3] * 3600 + time[4] * 60 + time[5];

        int camera = device.audioChannel;
        stopShow(device);

        // playShowing is set before the date lookup, so it stays true even when the lookup fails
        // and nothing is configured.
        device.playShowing = true;
        device.audioChannel = camera;

        if (!device.highRes1Div && device2Show > 0) {
            channel2Show |= device2Show;
            device2Show = 0;
        }

        int[] avDayId = new int[1];
        // The play handle is configured only when the search handle returns a date id, and the
        // date, rate and position come last, in that order.
        int ret = Dra2JniLib.draSearchGetDateId(device.searchHandle, avDayId);
        if (ret == 0) {
            Dra2JniLib.draPlayAudio(device.playHandle, device.audioChannel);
            Dra2JniLib.draPlaySetSkipp(device.playHandle, -1, device.iframeOnly ? 1 : 0);
            Dra2JniLib.draPlaySetSkipMode(device.playHandle, device.enableRelay ? 1 : 0);
            Dra2JniLib.draPlaySetDecMode(device.playHandle, 0);
            Dra2JniLib.draPlayShowEx(device.playHandle, device2Show, channel2Show);
            Dra2JniLib.draPlaySetDate(device.playHandle, avDayId[0]);
            Dra2JniLib.draPlayRate(device.playHandle, playbackRate);
            Dra2JniLib.draPlayPos(device.playHandle, seekPosition);
        }
    }

    /**
     * Backs up playback to pathName; returns true only when both the naming call and the start
     * call return 0.
     */
    public boolean startPlayBackup(ConnectionConfig device, String pathName) {
        if (device == null || !device.isPlayConnected()) {
            return false;
        }

        int ret = Dra2JniLib.draPlaySetBackupName(device.playHandle, null, pathName);
        if (ret != 0) {
            return false;
        }

        ret = Dra2JniLib.draPlayStartBackup(device.playHandle, 1);
        return ret == 0;
    }

    /**
     * Public entry point for a full teardown.
     */
    public void disconnectDevice(ConnectionConfig device) {
        if (LogConfig.verbose) {
            Log.i(TAG, "[CONN - DRA] Disconnect device: " + (device == null ? "null" : device.name));
        }

        if (device == null) {
            return;
        }

        if (callback != null) {
            callback.onDisconnecting(device);
        }

        // The request flags are swapped for disconnect flags, so results that arrive later keep
        // tearing down instead of reconnecting.
        device.liveRequested = false;
        device.playbackRequested = false;

        device.liveDisconnectRequested = true;
        device.playbackDisconnectRequested = true;

        processDisconnect(device, 0);
    }

    /**
     * Lets the current device finish but stops the loop from moving on; startBackgroundProcess
     * restarts it.
     */
    public void stopBackgroundProcess() {
        backgroundEnabled = false;
    }

    public void stopLiveBackup(ConnectionConfig device) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }
        Dra2JniLib.draLiveStopBackup(device.liveHandle);
    }

    public void stopPlayBackup(ConnectionConfig device) {
        if (device == null || !device.isPlayConnected()) {
            return;
        }
        Dra2JniLib.draPlayStopBackup(device.playHandle);
    }

    /**
     * Stops whatever is showing on the device, live or play.
     */
    public void stopShow(ConnectionConfig device) {
        if (device == null) {
            return;
        }

        // Muting runs first, while the showing flags are still set, so the -1 reaches the active
        // view. toggleAudio with -1 always leaves audioChannel at -1.
        toggleAudio(device, -1);

        if (device.liveShowing && device.isLiveConnected()) {
            device.liveShowing = false;
            Dra2JniLib.draLiveShowEx(device.liveHandle, 0, 0, 0);
        }
        if (device.playShowing && device.isPlayConnected()) {
            device.playShowing = false;
            Dra2JniLib.draPlayShowEx(device.playHandle, 0, 0);
        }
    }

    /**
     * The live handle is used before the play handle; returns null when neither is connected.
     */
    public String getCameraName(ConnectionConfig device, int channel) {
        if (device == null) {
            return null;
        }

        if (device.isLiveConnected()) {
            byte[] nameArr = Dra2JniLib.draGetCamName(device.liveHandle, channel);
            return Dra2JniLib.byteArrToString(nameArr);
        }
        if (device.isPlayConnected()) {
            byte[] nameArr = Dra2JniLib.draGetCamName(device.playHandle, channel);
            return Dra2JniLib.byteArrToString(nameArr);
        }
        return null;
    }

    /**
     * Returns silently without a live connection; the answer is stored in the MSG_ABC_CHANNEL
     * case.
     */
    public void getAbcChannel(ConnectionConfig device) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }

        Dra2JniLib.draLiveGetABCChannel(device.liveHandle);
    }

    public void getAbcChannelList(ConnectionConfig device) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }

        Dra2JniLib.draLiveGetABCChannelList(device.liveHandle);
    }

    /**
     * Returns null and logs without a live connection.
     */
    public String getDeviceName(ConnectionConfig device) {
        if (device != null && device.isLiveConnected()) {
            byte[] data = Dra2JniLib.draGetDvrName(device.liveHandle);
            return Dra2JniLib.byteArrToString(data);
        } else {
            Log.w(TAG, "Failed to get device name: device not logged in");
        }
        return null;
    }

    /**
     * Returns the native value directly, or -1 without a live connection.
     */
    public int getPushSendMode(ConnectionConfig device) {
        if (device != null && device.isLiveConnected()) {
            return Dra2JniLib.draLiveGetPushSendMode(device.liveHandle);
        } else {
            Log.w(TAG, "Failed to get push notification send mode: device not logged in");
        }
        return -1;
    }

    /**
     * Reads the native reason for the handle into connectFailures and reasonText. A code of 0 is
     * stored as -1 with "Unknown", so a recorded failure never looks like the 0 used for success.
     * A src of 0 leaves both fields unchanged.
     */
    public void recordReason(ConnectionConfig device, long src) {
        if (device == null || src == 0L) {
            return;
        }
        // Buffer capacity and the limit passed to the native call are both 512.
        StringBuffer reason = new StringBuffer(512);
        device.connectFailures = Dra2JniLib.draGetReason(src, reason, 512);
        device.reasonText = reason.toString();

        Log.w(TAG, "DRA reason: " + "(" + device.connectFailures + ") " + device.reasonText);
        if (LogConfig.verbose) {
            // Only the user is logged; the password is masked.
            Log.v(TAG, device.loginUser + " / ***");
        }

        if (device.connectFailures == 0) {
            device.connectFailures = -1;
            device.reasonText = "Unknown";
        }
    }

    /**
     * The answer is event 458899, handled as MSG_FW_RELEASE_NOTE.
     */
    public int getUpdateReleaseNote(ConnectionConfig device) {
        if (device != null && device.isLiveConnected()) {
            return Dra2JniLib.draLiveGetUpdateReleaseNote(device.liveHandle);
        } else {
            Log.w(TAG, "Failed to get update release note: device not logged in");
        }
        return -1;
    }

    /**
     * The answer is event 458898, handled as MSG_FW_SERVER_INFO, which goes on to the release
     * note.
     */
    public int getUpdateServerInfo(ConnectionConfig device) {
        if (device != null && device.isLiveConnected()) {
            return Dra2JniLib.draLiveGetUpdateServerInfo(device.liveHandle);
        } else {
            Log.w(TAG, "Failed to get update server info: device not logged in");
        }
        return -1;
    }

    /**
     * Called from the search connect result; searchDataReady is set later by event 131091 in
     * onSearchEvent.
     */
    public void loadSearchDataInfo(ConnectionConfig device) {
        if (device == null || !device.isSearchConnected()) {
            return;
        }
        Dra2JniLib.draSearchLoadDataInfo(device.searchHandle);
    }

    public void loadSearchRecords(ConnectionConfig device, int year, int mon, int day, int option) {
        if (device == null || !device.isSearchConnected()) {
            return;
        }
        Dra2JniLib.draSearchLoadRei(device.searchHandle, year, mon, day, option);
    }

    /**
     * Fills days for the given year and month when the search handle has an index for that month.
     * A negative index leaves days untouched. The native call's minimum and maximum day values are
     * not kept.
     */
    public void getSearchMonth(ConnectionConfig device, int year, int month, int[] days) {
        if (device == null || !device.isSearchConnected()) {
            return;
        }

        int[] minDaySec = new int[] { 0 };
        int[] maxDaySec = new int[] { 0 };
        int index = Dra2JniLib.draSearchMonthIndex(device.searchHandle, year, month);
        if (index > -1) {
            Dra2JniLib.draSearchGetMonth(device.searchHandle, index, minDaySec, maxDaySec, days);
        }
    }

    /**
     * Skips the native call when the position equals the last one sent. The new values are cached
     * only when the call returns 0, so a move that failed is sent again on the next identical
     * request. The native call takes pan before tilt.
     */
    public void setPtzPosition(ConnectionConfig device, int tilt, int pan, int zoom) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }

        if (tilt == device.ptzTilt && pan == device.ptzPan && zoom == device.ptzZoom) {
            return;
        }

        int ptzRet = Dra2JniLib.draLivePtz(device.liveHandle, pan, tilt, zoom);
        if (ptzRet == 0) {
            device.ptzTilt = tilt;
            device.ptzPan = pan;
            device.ptzZoom = zoom;
        }
    }

    /**
     * Sends every call with no caching and leaves the cached PTZ values as they are.
     */
    public void controlPtz(ConnectionConfig device, int tilt, int pan, int zoom) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }
        Dra2JniLib.draLivePtz(device.liveHandle, pan, tilt, zoom);
    }

    /**
     * Native play events, looked up by play handle. Each case sets device flags on the calling
     * thread and posts the matching result to resultHandler, with the device as msg.obj.
     */
    @Override
    public void onPlayEvent(long dh, int event, int errorCode) {
        ConnectionConfig device = PlaylistStore.findByPlayHandle(dh);
        if (device == null) {
            return;
        }

        Message msg = Message.obtain(resultHandler);
        msg.obj = device;

        switch (event) {
            case 65537:
                device.connecting = false;

                // Codes 0, 138 and 139 all count as a successful connect.
                if (errorCode == 0 || errorCode == 138 || errorCode == 139) {
                    int totalCamera = Dra2JniLib.draNumCam(dh);
                    device.setChannelCount(totalCamera);
                    // alarmOutputCount holds the alarm count; it sizes the status array read in
                    // onLiveMessage.
                    device.alarmOutputCount = Dra2JniLib.draNumAlarm(dh);
                    device.playConnected = true;

                    device.connectFailures = 0;
                    device.reasonText = null;
                    msg.what = MSG_PLAY_CONNECT;
                    msg.sendToTarget();
                } else {
                    if (LogConfig.verbose) Log.e(TAG, "Failed to connect play: (" + errorCode + ") " + device.name);

                    // On failure the play request becomes a disconnect request, so after
                    // MSG_CONNECT_ERROR later results tear the device down instead of
                    // reconnecting.
                    device.playConnected = false;
                    device.searchDataReady = false;
                    device.playShowing = false;

                    // Reset connect request flag
                    device.playbackRequested = false;
                    device.playbackDisconnectRequested = true;

                    recordReason(device, dh);
                    msg.what = MSG_CONNECT_ERROR;
                    msg.sendToTarget();
                }
                break;

            // Disconnect event. If no playback teardown was expected, the reason is recorded and
            // the request becomes a disconnect. Either way the error code travels in arg1, so the
            // result handler can report onConnectError when no flag remains.
            case 65538:
                if (!device.isPlaybackDisconnecting()) {
                    if (LogConfig.verbose) {
                        Log.w(TAG, "Disconnect play without disconnect flag: (" + errorCode + ") " + device.name);
                    }

                    recordReason(device, dh);
                    device.connecting = false;
                    // Reset connect request flag
                    device.playbackRequested = false;
                    device.playbackDisconnectRequested = true;
                }
                device.disconnecting = false;
                device.playConnected = false;

                msg.what = MSG_PLAY_DISCONNECT;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                break;

            // Reported directly on the calling thread, without going through resultHandler.
            case 196611:
                if (callback != null) {
                    callback.onAlarmEvent(device, errorCode);
                }
                break;

            case 196612:
                msg.what = MSG_DEVICE_READY;
                msg.sendToTarget();
                break;

            case 196613:
                msg.what = MSG_AUDIO_CHANGED;
                msg.arg1 = 1;
                msg.sendToTarget();
                break;

            case 196614:
                msg.what = MSG_AUDIO_CHANGED;
                msg.arg1 = 0;
                msg.sendToTarget();
                break;

            default:
                break;
        }
    }

    /**
     * Native search events. Unlike live events, they have no fallback lookup outside the playlist.
     */
    @Override
    public void onSearchEvent(long dh, int event, int errorCode) {
        ConnectionConfig device = PlaylistStore.findBySearchHandle(dh);
        if (device == null) {
            return;
        }

        Message msg = Message.obtain(resultHandler);
        msg.obj = device;

        switch (event) {
            case 65537:
                device.connecting = false;

                if (errorCode == 0 || errorCode == 138 || errorCode == 139) {
                    device.searchConnected = true;

                    device.connectFailures = 0;
                    device.reasonText = null;
                    msg.what = MSG_SEARCH_CONNECT;
                    msg.sendToTarget();
                } else {
                    // While alternative methods are being tried, a failed connect only records the
                    // reason and posts nothing. The choice of the next method is made in the
                    // disconnect branch below.
                    if (device.isTryingMethods()) {
                        if (LogConfig.verbose) Log.v(TAG, "Failed to connect search by " + device.getConnectMethodName());
                        recordReason(device, dh);
                    } else {
                        if (LogConfig.verbose) {
                            Log.e(TAG, "Failed to connect search: (" + errorCode + ") " + device.name);
                        }

                        device.searchConnected = false;

                        // Reset connect request flag
                        device.playbackRequested = false;
                        device.playbackDisconnectRequested = true;

                        device.searchDataReady = false;
                        device.playShowing = false;

                        recordReason(device, dh);
                        msg.what = MSG_CONNECT_ERROR;
                        msg.sendToTarget();
                    }
                }
                break;

            case 65538:
                // Unexpected disconnect. If a playback connect is still wanted and
                // advanceConnectType finds another method, a retry runs after 1 second through
                // MSG_CONNECT_RETRY and processConnect. If not, the connect fails through
                // MSG_CONNECT_ERROR. Both paths leave before the generic handling at the end of
                // this case.
                if (!device.isPlaybackDisconnecting()) {
                    if (LogConfig.verbose) {
                        Log.w(TAG, "Disconnect search without disconnecting flag: (" + errorCode + ") " + device.name);
                    }

                    recordReason(device, dh);

                    if (device.playbackRequested) {
                        if (device.hasAlternativeMethods() && device.advanceConnectType()) {
                            if (LogConfig.verbose) Log.i(TAG, "Retry connect to " + device.getConnectMethodName());
                            device.connecting = false;
                            msg.what = MSG_CONNECT_RETRY;
                            // Retry after 1s
                            resultHandler.sendMessageDelayed(msg, 1000L);
                            break;
                        } else {
                            if (LogConfig.verbose) {
                                Log.e(TAG, "Failed to connect search: (" + errorCode + ") " + device.name);
                            }

                            device.searchConnected = false;

                            // Reset connect request flag
                            device.playbackRequested = false;
                            device.playbackDisconnectRequested = true;

                            device.searchDataReady = false;
                            device.playShowing = false;

                            recordReason(device, dh);
                            msg.what = MSG_CONNECT_ERROR;
                            msg.sendToTarget();
                            break;
                        }
                    }

                    // No connect is wanted, so the unexpected disconnect just becomes a disconnect
                    // request.
                    device.connecting = false;

                    // Reset connect request flag
                    device.playbackRequested = false;
                    device.playbackDisconnectRequested = true;
                }
                device.disconnecting = false;
                device.searchConnected = false;

                msg.what = MSG_SEARCH_DISCONNECT;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                break;

            // After search connects: if play is still wanted, its connect is chained through the
            // result handler; otherwise a zero code reports the stream start.
            case 131075:
                if (!device.isPlayConnected() && device.playbackRequested) {
                    // Need connect play
                    msg.what = MSG_PLAY_CONNECT;
                    msg.sendToTarget();
                } else if (errorCode == 0) {
                    msg.what = MSG_SEARCH_START;
                    msg.sendToTarget();
                }
                break;

            // Search data is loaded; showPlayback requires this flag.
            case 131091:
                if (errorCode == 0) {
                    device.searchDataReady = true;

                    msg.what = MSG_SEARCH_READY;
                    msg.sendToTarget();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Native live events. findDeviceByHandle is used, so the background device and the queued
     * token removals are served as well. For a background task, most token and firmware answers
     * both post a UI result and schedule the next background step.
     */
    @Override
    public void onLiveEvent(long dh, int event, int errorCode) {
        ConnectionConfig device = findDeviceByHandle(dh);
        if (device == null) {
            return;
        }

        Message msg = Message.obtain(resultHandler);
        msg.obj = device;

        switch (event) {
            case 65537:
                device.connecting = false;

                // Codes 0, 138 and 139 all count as a successful connect; channel count, alarm
                // count and connection type are read from the handle.
                if (errorCode == 0 || errorCode == 138 || errorCode == 139) {
                    int totalCamera = Dra2JniLib.draNumCam(dh);
                    device.setChannelCount(totalCamera);
                    device.alarmOutputCount = Dra2JniLib.draNumAlarm(dh);
                    device.connectType = Dra2JniLib.draGetConnectType(dh);
                    device.liveConnected = true;

                    device.connectFailures = 0;
                    device.reasonText = null;

                    if (LogConfig.verbose) Log.i(TAG, "Live connection type: " + device.connectType);

                    // A background device goes on with its loop once live is up.
                    if (device.backgroundTask) {
                        Message requestMsg = Message.obtain();
                        requestMsg.what = MSG_CHECK_BACKGROUND;
                        requestMsg.obj = device;
                        resultHandler.sendMessageDelayed(requestMsg, BACKGROUND_UPDATE_INTERVAL);
                    }
                    msg.what = MSG_LIVE_CONNECT;
                    msg.sendToTarget();
                } else {
                    // During method trials a failure only records the reason; the disconnect
                    // branch below decides whether to retry.
                    if (device.isTryingMethods()) {
                        if (LogConfig.verbose) Log.v(TAG, "Failed to connect live by " + device.getConnectMethodName());
                        recordReason(device, dh);
                    } else {
                        if (LogConfig.verbose) Log.e(TAG, "Failed to connect live: (" + errorCode + ") " + device.name);
                        device.liveConnected = false;

                        // Reset connect request flag
                        device.liveRequested = false;
                        device.liveDisconnectRequested = true;

                        device.liveShowing = false;
                        recordReason(device, dh);

                        // A failed background connect marks the device as failed, so later scans
                        // skip it, and still schedules a step so the loop can finish this device.
                        if (device.backgroundTask) {
                            device.backgroundFailed = true;

                            Message requestMsg = Message.obtain();
                            requestMsg.what = MSG_CHECK_BACKGROUND;
                            requestMsg.obj = device;
                            resultHandler.sendMessageDelayed(requestMsg, BACKGROUND_UPDATE_INTERVAL);
                        }
                        msg.what = MSG_CONNECT_ERROR;
                        msg.sendToTarget();
                    }
                }
                break;

            // Unexpected live disconnect: same retry and failure rules as in onSearchEvent, using
            // liveRequested.
            case 65538:
                if (!device.isLiveDisconnecting()) {
                    if (LogConfig.verbose) {
                        Log.w(TAG, "Disconnect live without disconnecting flag: (" + errorCode + ") " + device.name);
                    }

                    recordReason(device, dh);

                    if (device.liveRequested) {
                        if (device.hasAlternativeMethods() && device.advanceConnectType()) {
                            if (LogConfig.verbose) Log.i(TAG, "Retry connect to " + device.getConnectMethodName());
                            device.connecting = false;
                            msg.what = MSG_CONNECT_RETRY;
                            // Retry after 1s
                            resultHandler.sendMessageDelayed(msg, 1000L);
                            break;
                        } else {
                            if (LogConfig.verbose) {
                                Log.e(TAG, "Failed to connect live: (" + errorCode + ") " + device.name);
                            }

                            device.liveConnected = false;

                            // Reset connect request flag
                            device.liveRequested = false;
                            device.liveDisconnectRequested = true;

                            device.liveShowing = false;

                            recordReason(device, dh);

                            if (device.backgroundTask) {
                                device.backgroundFailed = true;

                                Message requestMsg = Message.obtain();
                                requestMsg.what = MSG_CHECK_BACKGROUND;
                                requestMsg.obj = device;
                                resultHandler.sendMessageDelayed(requestMsg, BACKGROUND_UPDATE_INTERVAL);
                            }
                            msg.what = MSG_CONNECT_ERROR;
                            msg.sendToTarget();
                            break;
                        }
                    }

                    device.connecting = false;

                    // Reset connect request flag
                    device.liveRequested = false;
                    device.liveDisconnectRequested = true;
                }
                device.disconnecting = false;
                device.liveConnected = false;

                // The disconnect of a background device schedules the step that finishes it; arg1
                // carries the error code there as well.
                if (device.backgroundTask) {
                    Message requestMsg = Message.obtain();
                    requestMsg.what = MSG_CHECK_BACKGROUND;
                    requestMsg.obj = device;
                    requestMsg.arg1 = errorCode;
                    resultHandler.sendMessageDelayed(requestMsg, BACKGROUND_UPDATE_INTERVAL);
                }

                msg.what = MSG_LIVE_DISCONNECT;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                break;

            case 458769:
                msg.what = MSG_LIVE_INFO_CHANGED;
                msg.sendToTarget();
                break;

            case 458786:
                msg.what = MSG_LIVE_STATE_CHANGED;
                msg.sendToTarget();
                break;

            case 458792:
                msg.what = MSG_RECORD_STATUS;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                break;

            case 458805:
                getDeviceName(device);
                msg.what = MSG_DEVICE_NAME;
                msg.sendToTarget();
                break;

            // Token results: any non-zero code records a reason, and the callback receives arg1 ==
            // 1.
            case 458880:
            case 458886:
            case 458888:
                if (errorCode != 0) {
                    recordReason(device, dh);
                }
                msg.what = MSG_TOKEN_RESULT;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                break;

            // The background flags are updated here directly, while MSG_FW_VERSION also runs its
            // own server info and release note chain for the UI.
            case 458896:
                msg.what = MSG_FW_VERSION;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                if (device.backgroundTask) {
                    device.fwCheckPending = false;
                    device.fwUpdateAvailable = errorCode == 1;

                    Message requestMsg = Message.obtain();
                    requestMsg.what = MSG_CHECK_BACKGROUND;
                    requestMsg.obj = device;
                    resultHandler.sendMessageDelayed(requestMsg, BACKGROUND_UPDATE_INTERVAL);
                }
                break;

            case 458800:
                msg.what = MSG_AUDIO_CHANGED;
                msg.arg1 = 1;
                msg.sendToTarget();
                break;

            case 458801:
                msg.what = MSG_AUDIO_CHANGED;
                msg.arg1 = 0;
                msg.sendToTarget();
                break;

            // tokenRegisterPending is cleared before MSG_TOKEN_REGISTERED reads the native key.
            case 458882:
                device.tokenRegisterPending = false;
                msg.what = MSG_TOKEN_REGISTERED;
                msg.sendToTarget();
                break;

            case 458883:
            case 458887:
                msg.what = MSG_PUSH_EVENT_GET;
                msg.sendToTarget();
                break;

            // For a background task, tokenRegisterTime 1 marks support as checked, so
            // runBackgroundProcess does not ask again, while staying below any tokenUpdateTime
            // above 1. tokenRegisterPending is also cleared here, so registration waits for a
            // later scan that picks the device again.
            case 458884:
                msg.what = MSG_PUSH_SUPPORT;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                if (device.backgroundTask) {
                    device.tokenRegisterPending = false;
                    device.pushSupported = errorCode == 1;
                    device.tokenRegisterTime = 1L;

                    Message requestMsg = Message.obtain();
                    requestMsg.what = MSG_CHECK_BACKGROUND;
                    requestMsg.obj = device;
                    resultHandler.sendMessageDelayed(requestMsg, BACKGROUND_UPDATE_INTERVAL);
                }
                break;

            // Token removed. The next background step is posted without the usual delay and finds
            // tokenRemovePending already cleared.
            case 458885:
                device.tokenRemovePending = false;
                msg.what = MSG_CHECK_BACKGROUND;
                msg.sendToTarget();
                break;

            case 458898:
                msg.what = MSG_FW_SERVER_INFO;
                msg.sendToTarget();
                break;

            case 458899:
                msg.what = MSG_FW_RELEASE_NOTE;
                msg.sendToTarget();
                break;

            // Stored before posting, because the MSG_FW_CHECK_SUPPORT case reads
            // fwVersionCheckSupported rather than arg1.
            case 458900:
                device.fwVersionCheckSupported = errorCode == 1;
                msg.what = MSG_FW_CHECK_SUPPORT;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                break;

            case 458912:
                msg.what = MSG_ABC_SUPPORT;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                break;

            case 458913:
                msg.what = MSG_ABC_CHANNEL;
                msg.arg1 = errorCode;
                msg.sendToTarget();
                break;

            case 458914:
                msg.what = MSG_ABC_REMOVE_DONE;
                msg.sendToTarget();
                break;

            case 458915:
                msg.what = MSG_ABC_SET_DONE;
                msg.sendToTarget();
                break;

            // arg2 1 tells the MSG_ABC_CAM_INFO case that arg1 holds the mask.
            case 458916:
                msg.what = MSG_ABC_CAM_INFO;
                msg.arg1 = errorCode;
                msg.arg2 = 1;
                msg.sendToTarget();
                break;

            case 458917:
                msg.what = MSG_ABC_LIST_DONE;
                msg.sendToTarget();
                break;

            default:
                break;
        }
    }

    /**
     * Builds one DayRecord per channel with 24 hourly entries, each from a native query on the
     * search handle. Returns null when search is not connected, and an empty array for zero
     * channels.
     */
    public DayRecord[] getSearchReiTable(ConnectionConfig device) {
        if (device == null || !device.isSearchConnected()) {
            return null;
        }

        // The two 60-entry buffers are reused for every hour and channel, so DayRecord.setHour has
        // to take its values out before the next query overwrites them.
        char[] rets = new char[60];
        char[] evts = new char[60];
        DayRecord[] reiTable = new DayRecord[device.getChannelCount()];
        int hour;
        for (int x = 0; x < device.getChannelCount(); x++) {
            reiTable[x] = new DayRecord();
            for (hour = 0; hour < 24; hour++) {
                Dra2JniLib.draSearchGetReiHour(device.searchHandle, hour, x, rets, evts);
                reiTable[x].setHour(hour, rets, evts);
            }
        }

        return reiTable;
    }

    /**
     * Native live messages, looked up only in the playlist, so the background and removal devices
     * never get these. Callbacks here run on the calling thread.
     */
    @Override
    public void onLiveMessage(long dh, int event, int ivalue, String svalue) {
        ConnectionConfig device = PlaylistStore.findByLiveHandle(dh);
        if (device == null) {
            return;
        }

        switch (event) {
            case 3:
                if (callback != null) {
                    callback.onDeviceMessage(device, true, ivalue, svalue);
                }
                break;

            // ivalue is a bit index: 3 gives mask 8. A Java int shift uses only the low five bits
            // of the count, so 33 gives 2.
            case 4:
            case 6:
            case 7:
                if (callback != null) {
                    callback.onAlarmEvent(device, 1 << ivalue);
                }
                break;

            // Except for ivalue 31, the per-alarm states are read into an array sized by
            // alarmOutputCount and packed into a mask with bit x for alarm x. States {1, 0, 1}
            // give 1 + 0 + 4 = 5.
            case 8:
                if (ivalue != 31) {
                    int totalAlarms = device.alarmOutputCount;
                    int[] allAlarmStatus = new int[totalAlarms];
                    Dra2JniLib.draLiveGetAlarmStatus(dh, allAlarmStatus);

                    int realAlarmStatus = 0;
                    for (int x = 0; x < totalAlarms; x++) {
                        realAlarmStatus += allAlarmStatus[x] << x;
                    }
                    device.alarmOutputMask = realAlarmStatus;
                    Message msg = Message.obtain(resultHandler, MSG_ALARM_STATUS);
                    msg.obj = device;
                    msg.sendToTarget();
                }
                break;

            case 23:
                // Counts down the per-camera messages that follow a live connect, from the camera
                // count. At zero or below, the ABC info is refreshed through MSG_ABC_CAM_INFO with
                // arg2 0.
                device.camInfoCountdown--;
                if (device.camInfoCountdown <= 0) {
                    Message msg = Message.obtain(resultHandler, MSG_ABC_CAM_INFO);
                    msg.obj = device;
                    msg.sendToTarget();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns the native result, or -1 when live is not up, the token is empty or
     * PlaylistStore.areNotificationsAllowed() is false. The first two cases report
     * onPushTokenRegistered as false; the last only logs. A null previousToken is sent as an empty
     * string.
     */
    public int registerPushToken(ConnectionConfig device, String token, String previousToken) {
        if (device == null || !device.isLiveConnected()) {
            Log.w(TAG, "Failed to register push notification token: device not logged in");
            if (callback != null) {
                String topicString = device == null ? null : device.pushDeviceId;
                callback.onPushTokenRegistered(device, topicString, false);
            }
            return -1;
        }

        if (token == null || token.isEmpty()) {
            Log.w(TAG, "Failed to register push notification token: no token data");
            if (callback != null) {
                callback.onPushTokenRegistered(device, device.pushDeviceId, false);
            }
            return -1;
        }

        if (!PlaylistStore.areNotificationsAllowed()) {
            Log.w(TAG, "Notification not allowed");
            return -1;
        }

        if (previousToken == null) {
            previousToken = "";
        }
        return Dra2JniLib.draLiveRegisterPushToken(device.liveHandle, token, previousToken);
    }

    /**
     * Native play messages; only event 1 is passed on, as a device message with the live flag
     * false.
     */
    @Override
    public void onPlayMessage(long dh, int event, int ivalue, String svalue) {
        ConnectionConfig device = PlaylistStore.findByPlayHandle(dh);
        if (device == null) {
            return;
        }

        switch (event) {
            case 1:
                if (callback != null) {
                    callback.onDeviceMessage(device, false, ivalue, svalue);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Unregisters from native events and drops the singleton and both listeners. A later
     * getInstance builds a new manager with its own worker thread and handlers.
     */
    public void release() {
        Dra2JniLib.resetEventListener(this);

        instance = null;
        callback = null;
        deviceListener = null;
    }

    public void removeAbc(ConnectionConfig device, int id) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }
        Dra2JniLib.draLiveRemoveABC(device.liveHandle, id);
    }

    /**
     * Queues the removal instead of doing it here; it runs in startBackgroundProcess after all
     * playlist work. Devices without push support, with support never checked (tokenRegisterTime
     * 0), or without account info are skipped.
     */
    public void removePushToken(ConnectionConfig device) {
        // Requires a device with push support checked and account info; without them it only logs
        // and returns.
        if (device == null) {
            Log.w(TAG, "Failed to remove push notification token: no device");
            return;
        }

        // No need to remove token
        if (!device.pushSupported || device.tokenRegisterTime == 0L) {
            Log.i(TAG, "No need to remove push notification token: push not support");
            return;
        }

        // No connection info
        if (!device.autoLogin) {
            Log.w(TAG, "Failed to remove push notification token: no connection account info");
            return;
        }

        // Enqueue for remove token
        device.skipSave = true;
        pendingTokenRemovals.add(device);
    }

    /**
     * Clears only when the given listener is the current one, so an old screen that unregisters
     * cannot drop a newer listener.
     */
    public void removeCallback(DeviceCallback listener) {
        if (callback == listener) {
            callback = null;
        }
    }

    public void requestDvrTalk(ConnectionConfig device, int type, byte[] data, int dataLen) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }
        Dra2JniLib.draLiveRequestDVRTALKProtocol(device.liveHandle, type, data, dataLen);
    }

    /**
     * The alarm number is sent as its own value when detecting and as 0 otherwise: setAlarm(d, 2,
     * true) sends 2 and 2, while false sends 2 and 0.
     */
    public void setAlarm(ConnectionConfig device, int no, boolean detect) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }
        Dra2JniLib.draLiveAlarm(device.liveHandle, no, detect ? no : 0);
    }

    public void setAbc(ConnectionConfig device, int id) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }
        Dra2JniLib.draLiveSetABC(device.liveHandle, id);
    }

    /**
     * Picking the current channel again turns audio off.
     */
    public void toggleAudio(ConnectionConfig device, int channel) {
        if (device == null) {
            return;
        }
        // Example: with audioChannel 2, toggleAudio(d, 2) gives -1 and toggleAudio(d, 3) gives 3.
        // The result goes to live when live is showing, otherwise to play.
        if (device.audioChannel == channel) {
            device.audioChannel = -1;
        } else {
            device.audioChannel = channel;
        }

        if (device.liveShowing && device.isLiveConnected()) {
            Dra2JniLib.draLiveAudio(device.liveHandle, device.audioChannel);
        } else if (device.playShowing && device.isPlayConnected()) {
            Dra2JniLib.draPlayAudio(device.playHandle, device.audioChannel);
        }
    }

    /**
     * Tells each connected native handle that the network is broken, then forces the local
     * teardown through resetConnection without waiting for native disconnect events.
     */
    public void setNetworkBroken(ConnectionConfig device, int type) {
        if (device == null) {
            return;
        }
        if (device.isLiveConnected()) {
            Dra2JniLib.draLiveNetworkBroken(device.liveHandle, type);
        }
        if (device.isPlayConnected()) {
            Dra2JniLib.draPlayNetworkBroken(device.playHandle, type);
        }
        if (LogConfig.verbose) Log.w(TAG, "Set DRA stop flag: " + device.name + ", " + type);
        resetConnection(device);
    }

    /**
     * Stored for later showLive and showPlayback calls, and applied now to whichever view is
     * showing.
     */
    public void setSkipMode(ConnectionConfig device, boolean skipMode) {
        if (device == null) {
            return;
        }
        device.iframeOnly = skipMode;
        if (device.liveShowing && device.isLiveConnected()) {
            Dra2JniLib.draLiveSetSkipp(device.liveHandle, -1, skipMode ? 1 : 0);
        } else if (device.playShowing && device.isPlayConnected()) {
            Dra2JniLib.draPlaySetSkipp(device.playHandle, -1, skipMode ? 1 : 0);
        }
    }

    public void setDeviceListener(DeviceEventListener listener) {
        this.deviceListener = listener;
    }

    public void setCallback(DeviceCallback listener) {
        callback = listener;
    }

    public void setPanicRecord(ConnectionConfig device, boolean panicRecord) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }
        device.panicRecording = panicRecord;
        Dra2JniLib.draLivePanicRecord(device.liveHandle, panicRecord ? 1 : 0);
    }

    /**
     * Reads time the same way as showPlayback (hours, minutes and seconds at indexes 3 to 5);
     * ignored unless playback is showing.
     */
    public void setPlayPosition(ConnectionConfig device, int[] time) {
        if (device == null) {
            return;
        }

        double position = time[3] * 3600 + time[4] * 60 + time[5];
        if (device.playShowing && device.isPlayConnected()) {
            Dra2JniLib.draPlayPos(device.playHandle, position);
        }
    }

    /**
     * Checks only playShowing, not the play connection.
     */
    public void setPlayRate(ConnectionConfig device, double playbackRate) {
        if (device != null && device.playShowing) {
            Dra2JniLib.draPlayRate(device.playHandle, playbackRate);
        }
    }

    /**
     * Sends back the settings fetched through MSG_PUSH_EVENT_GET; returns -1 when none are stored
     * or live is down.
     */
    public int applyPushEventSetting(ConnectionConfig device) {
        if (device == null || device.pushSetting == null || !device.isLiveConnected()) {
            Log.w(TAG, "Failed to set push notification send mode: device not logged in");
            return -1;
        }

        ConnectionInfo setting = device.pushSetting;
        return Dra2JniLib.draLiveSetPushEventSetting(device.liveHandle,
                setting.sendType, setting.interval, setting.sendFlags, setting.alarmMask,
                setting.videoLossMask, setting.pushFlags, setting.startTime, setting.endTime);
    }

    /**
     * Returns silently without a live connection; the answer is handled as MSG_ABC_SUPPORT.
     */
    public void getAbcSupport(ConnectionConfig device) {
        if (device == null || !device.isLiveConnected()) {
            return;
        }

        Dra2JniLib.draLiveGetABCSupport(device.liveHandle);
    }

    /**
     * Takes effect on the next scan only; the preference itself is not written.
     */
    public void setFwCheckBackground(boolean enabled) {
        fwCheckBackground = enabled;
    }

    /**
     * Devices with an older tokenRegisterTime are picked for registration on the next scan.
     */
    public void setTokenUpdateTime(long updateTime) {
        if (LogConfig.verbose) {
            Log.i(TAG, "[CONN - DRA] Set token update time: " + updateTime);
        }
        this.tokenUpdateTime = updateTime;
    }

    /**
     * The answer is event 458896, handled as MSG_FW_VERSION and, for a background task, also in
     * onLiveEvent.
     */
    public int checkFirmwareUpdate(ConnectionConfig device) {
        if (device != null && device.isLiveConnected()) {
            return Dra2JniLib.draLiveCheckFwVersionUpdate(device.liveHandle);
        } else {
            Log.w(TAG, "Failed to check firmware version update: device not logged in");
        }
        return -1;
    }

}
