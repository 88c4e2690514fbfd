/*
 * Turns one FCM data map into a Notification and hands it to a listener. The constructor reads the
 * ringtone and vibration settings, then parses the title, body, contents and scheme fields. Next
 * it builds a PushMessage event from the device and event fields, then derives a ConnectionConfig
 * from the address fields. That order matters because the connection needs the event's device id.
 * For a valid event, show() saves it and updates stored connection info, and returns null when no
 * stored device matches. Otherwise it builds a content intent and a notification for the running
 * API level.
 */
package com.lanvolio.unixbased.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.NotiStarter;
import com.lanvolio.unixbased.dra.Dra2JniLib;

import app.connection.ConnectionConfig;
import app.connection.PushMessage;

import java.util.List;
import java.util.Map;

import app.core.DeviceDatabase2;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;

import app.ui.DsConverter;
import app.ui.LogConfig;

import activity.CommonUtils;

/**
 * Builds a notification from an FCM data payload
 */
public class PushNotificationBuilder {
    /**
     * Receives the finished notification and its id; the receiver decides whether to post it.
     */
    public interface BuildListener {
        void onNotificationBuilt(PushNotificationBuilder builder, Notification notification, int notificationId);
    }

    /**
     * Creation time cast to int, which keeps only the low 32 bits. It serves as both the
     * notification id and the PendingIntent request code.
     */
    private final int notificationId;

    private final Context context;
    private BuildListener listener = null;
    private final Map<String, String> data;
    private final int iconRes;
    private final int smallIconRes;
    private final boolean useRingtone;
    private final boolean useVibration;
    private final String ringtoneUri;

    // ---------- payload fields ----------
    private CharSequence title = null;
    private CharSequence body = null;
    private CharSequence contents = null;
    private String scheme = null;

    private ConnectionConfig connection = null;
    private PushMessage event = null;

    public PushNotificationBuilder(final Context context, final Map<String, String> data) {
        this.context = context;
        this.data = data;

        final SharedPreferences settings = SettingsPrefs.getSettings(context);
        this.useRingtone = settings.getBoolean("useRingtone", true);
        this.useVibration = settings.getBoolean("useVibration", true);
        this.ringtoneUri = settings.getString("ringtoneUri", null);

        notificationId = (int)System.currentTimeMillis();

        iconRes = R.mipmap.ic_launcher;
        smallIconRes = R.mipmap.icon_push_noti;

        // parse payload into member fields
        parsePayload();
        // create event
        setupEvent();
        // make connection info from payload, needs the event
        setupConnection();
    }

    /**
     * Pre-API-26 path. Title and body are both required; otherwise null is returned and the
     * listener is not called. Non-empty contents become BigTextStyle expanded text. Either way,
     * applyDefaults adds sound and vibration and notifies the listener.
     */
    private Notification buildNotification(final PendingIntent intent) {
        if (title == null || body == null) {
            Log.w("3R_FCM", "Invalid notification, ignore");
            return null;
        }

        final NotificationCompat.Builder nb = createBuilder(intent);
        if (contents != null && contents.length() > 0) {
            final Notification noti = new NotificationCompat.BigTextStyle(nb)
                    .bigText(contents)
                    .build();
            if (noti == null)
                return null;

            return applyDefaults(noti);
        }
        else
            return applyDefaults(nb.build());
    }

    /**
     * Shared by both paths. The body is used as both ticker and collapsed text, and auto-cancel
     * removes the notification once tapped.
     */
    private NotificationCompat.Builder createBuilder(final PendingIntent intent) {
        final String channelId = CommonUtils.notifyChannelId(context);
        // Decoded on every build. The channel id is also set on pre-26 builds, where
        // NotificationCompat ignores it.
        final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconRes);

        final NotificationCompat.Builder nb = new NotificationCompat.Builder(context, channelId)
                .setTicker(body)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIconRes)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        if (intent != null)
            nb.setContentIntent(intent);

        return nb;
    }

    /**
     * API 26+ path. It uses the same validation and style as buildNotification but skips
     * applyDefaults, so sound and vibration come from the channel; the listener is called directly
     * here.
     */
    private Notification buildForChannel(final PendingIntent intent) {
        if (title == null || body == null) {
            Log.w("3R_FCM", "Invalid notification, ignore");
            return null;
        }

        final NotificationCompat.Builder nb = createBuilder(intent);
        Notification noti;
        if (contents != null && contents.length() > 0) {
            noti = new NotificationCompat.BigTextStyle(nb)
                    .bigText(contents)
                    .build();
        }
        else
            noti = nb.build();

        if (listener != null)
            listener.onNotificationBuilt(this, noti, notificationId);
        return noti;
    }

    /**
     * Without a scheme the intent targets NotiStarter explicitly. With one, it becomes an implicit
     * intent resolved by the URI. The pushData extras are attached in both cases.
     */
    @SuppressLint("InlinedApi")
    private PendingIntent createContentIntent() {
        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (scheme == null || scheme.isEmpty())
            intent.setClass(context, NotiStarter.class);
        else
            intent.setData(Uri.parse(scheme));

        putPayload(intent);

        // Using the per-notification id as request code keeps each notification's PendingIntent
        // separate, since differing extras alone do not make two PendingIntents distinct; ONE_SHOT
        // lets it fire once.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        return contentIntent;
    }

    /**
     * Example: a 45-character body with missing or empty contents is copied into contents, so the
     * notification gets the expanded text style. A 30-character body is not copied.
     */
    private void parsePayload() {
        title = data.get("title");
        body = data.get("body");
        contents = data.get("contents");
        scheme = data.get("scheme");

        // long body is shown as contents when no contents were sent
        if (body != null && body.length() > 30) {
            if (contents == null || contents.length() == 0)
                contents = body;
        }
    }

    /**
     * Fills a ConnectionConfig from the device_* fields, passing each non-empty value through
     * Dra2JniLib.decryptString. The single device_port value serves both WAN and LAN, so a missing
     * or non-positive port leaves both unset and only the magic id can be filled. The result is
     * kept only if hasAlternativeMethods accepts it. Otherwise connection stays null and
     * updateDeviceConnections changes nothing.
     */
    private void setupConnection() {
        if (event == null)
            return;
        if (event.deviceId == null ||
            event.deviceId.isEmpty()
            )
            return;

        // setup connection
        final ConnectionConfig conn = new ConnectionConfig();
        conn.pushDeviceId = event.deviceId;

        String magic = data.get("device_magicip");
        String wan = data.get("device_wanip");
        String lan = data.get("device_ip");

        String sPort = data.get("device_port");
        if (sPort != null && !sPort.isEmpty())
            sPort = Dra2JniLib.decryptString(sPort);

        int conPort = DsConverter.parseInt(sPort);

        if (magic != null && !magic.isEmpty()) {
            magic = Dra2JniLib.decryptString(magic);
            conn.magicId = magic;
        }

        // make wan connection info
        if (wan != null && !wan.isEmpty() && conPort > 0) {
            wan = Dra2JniLib.decryptString(wan);
            conn.publicIp = wan;
            conn.publicPort = conPort;
        }

        // make lan connection info
        // need ip and port at least
        if (lan != null && !lan.isEmpty() && conPort > 0) {
            lan = Dra2JniLib.decryptString(lan);
            conn.localIp = lan;
            conn.localPort = conPort;
        }

        if (LogConfig.verbose) {
            Log.i("3R_FCM", new StringBuilder()
                    .append("Connection info detected: ")
                    .append("[")
                    .append(conn.pushDeviceId)
                    .append("] ")
                    .append(magic)
                    .append(" / ")
                    .append(wan)
                    .append(":")
                    .append(conPort)
                    .append(" / ")
                    .append(lan)
                    .append(":")
                    .append(conPort)
                    .toString());
        }
        if (conn.hasAlternativeMethods())
            this.connection = conn;
    }

    private void setupEvent() {
        // -1 is the fallback handed to DsConverter.parseInt for the channel.
        final int evtChannel = DsConverter.parseInt(data.get("event_channel"), -1);

        event = new PushMessage();
        event.deviceId = data.get("device_ix");
        event.eventCode = data.get("event_code");
        event.eventParam = data.get("event_param");
        event.eventTime = data.get("event_time");
        event.channel = evtChannel;
        event.normalizeEventTime(); // ready for save

        // title and body were set by parsePayload, which the constructor runs before this method.
        if (title != null)
            event.title = title.toString();
        
        if (body != null)
            event.body = body.toString();
    }

    // --------------------

    private boolean saveEvent(final DeviceDatabase2 db, final List<ConnectionConfig> connections) {
        // Inverted result. True means drop the notification, because there is no event or no
        // stored device with this id. False means the event was saved and show() goes on.
        if (event == null)
            return true;

        if (connections == null ||
            connections.isEmpty())
            return true;

        db.saveEvent(event);

        return false;
    }

    private void putPayload(final Intent intent) {
        if (event == null)
            return;

        // This bundle is what NotiStarter reads back as "pushData".
        intent.putExtra("pushData", event.toBundle());
    }

    /**
     * Example: with useRingtone and an empty ringtoneUri, DEFAULT_SOUND is added, while a stored
     * URI replaces the sound. With vibration off, the pattern is a single 0 ms entry, which starts
     * no vibration. The listener is notified last, so it sees the flags set here.
     */
    private Notification applyDefaults(final Notification noti) {
        if (useRingtone) {
            if (ringtoneUri == null || ringtoneUri.isEmpty())
                noti.defaults |= Notification.DEFAULT_SOUND;
            else
                noti.sound = Uri.parse(ringtoneUri);
        }

        // set vibration
        if (useVibration)
            noti.defaults |= Notification.DEFAULT_VIBRATE;
        else
            noti.vibrate = new long[]{0L};

        if (listener != null)
            listener.onNotificationBuilt(this, noti, notificationId);
        return noti;
    }

    /**
     * Overwrites the five address fields of every stored connection for this device with the
     * pushed values and writes each back, then calls PlaylistStore.setSorted(true). Returns true
     * (drop) only for an empty list. A missing pushed connection returns false, so the
     * notification still shows.
     */
    private boolean updateDeviceConnections(final DeviceDatabase2 db, final List<ConnectionConfig> connections) {
        if (connection == null)
            return false;

        if (connections == null ||
            connections.isEmpty())
            return true;

        for (ConnectionConfig conn : connections) {
            conn.magicId = connection.magicId;
            conn.publicIp = connection.publicIp;
            conn.publicPort = connection.publicPort;
            conn.localIp = connection.localIp;
            conn.localPort = connection.localPort;

            if (LogConfig.verbose)
                Log.i("3R_FCM", conn.name + " device's connection info updated");
            db.writeConnectInfo(conn);
        }
        PlaylistStore.setSorted(true);

        return false;
    }

    /**
     * Call setListener first, because the listener fires inside the build step. The ||
     * short-circuits, so connections are updated only after saveEvent has stored the event. An
     * invalid event skips both steps and still produces a notification.
     */
    public Notification show() {
        // write event
        final DeviceDatabase2 db;
        if (event.isValid()) {
            db = DeviceDatabase2.getInstance(context);

            // check device id from event source, ignore notification if that source not exists
            List<ConnectionConfig> conns = db.queryDevices(event.deviceId);
            if (saveEvent(db, conns) ||
                updateDeviceConnections(db, conns)) {
                Log.v("3R_FCM", "Notification from not registered device, ignore");
                return null;
            }
        }
        else if (LogConfig.verbose)
            Log.v("3R_FCM", "Invalid notification, do not save. Maybe notification or something, so display anyway.");

        final PendingIntent intent = createContentIntent();

        // get notification from OS version
        final Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            notification = buildNotification(intent);
        else
            notification = buildForChannel(intent);

        return notification;
    }

    public int getId() {
        return notificationId;
    }

    public void setListener(final BuildListener listener) {
        this.listener = listener;
    }
}
