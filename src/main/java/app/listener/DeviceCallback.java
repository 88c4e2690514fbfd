package app.listener;

import app.connection.ConnectionConfig;
import app.connection.ConnectionInfo;

/**
 * Connection and device events that DraConnectionManager reports to the screen that set it as
 * callback. They arrive on the manager's result looper, except onAlarmEvent and onDeviceMessage,
 * which come straight from the recorder library's thread.
 */
public interface DeviceCallback {
    void onConnecting(ConnectionConfig device);

    /** Every requested part (live, or search and play) is up. */
    void onConnected(ConnectionConfig device);

    /** connectFailures and reasonText hold the reason. */
    void onConnectFailed(ConnectionConfig device);

    /** No login id or no address to connect with. */
    void onLoginInfoMissing(ConnectionConfig device);

    void onDisconnecting(ConnectionConfig device);

    void onConnectionClosed(ConnectionConfig device);

    void onConnectError(ConnectionConfig device, int reason);

    /** Firmware check result or release note. */
    void onDeviceChanged(ConnectionConfig device);

    /** End of the playback stream. */
    void onDeviceReady(ConnectionConfig device);

    /** Search data info loaded. */
    void onStreamStarted(ConnectionConfig device);

    /** The day's records loaded; read them with getSearchReiTable. */
    void onStreamStopped(ConnectionConfig device);

    void onAbcUpdated(ConnectionConfig device);

    /** Alarm outputs changed; the mask is in alarmOutputMask. */
    void onAlarmStatus(ConnectionConfig device);

    void onAlarmEvent(ConnectionConfig device, int mask);

    /** POS text of a channel, from live or playback. */
    void onDeviceMessage(ConnectionConfig device, boolean live, int channel, String text);

    void onPushTokenRegistered(ConnectionConfig device, String topic, boolean registered);

    void onPushEventSettings(ConnectionConfig device, ConnectionInfo info);

    void onPushSupportChecked(ConnectionConfig device, boolean supported);

    void onPushTokenResult(ConnectionConfig device, boolean success);

    /** Stream backup (recording to file) started or stopped. */
    void onAudioChanged(ConnectionConfig device, boolean on);

    /** Panic recording on the recorder started or stopped. */
    void onRecordChanged(ConnectionConfig device, boolean on);
}
