/*
 * Receives FCM data messages and turns each one into a system notification through
 * PushNotificationBuilder. A notification is posted only when pushes are allowed and the current
 * time is outside the configured quiet window. onMessageReceived keeps the ids of earlier
 * notifications as a string list under "fcmIdList". Once that list reaches 20 ids, it cancels and
 * drops the oldest before appending the new id. It also picks the pre-API-26 path or the channel
 * path by SDK level. The builder calls back into sendIfAllowed or sendIfAllowedChannel, which
 * check the block settings before posting. onNewToken stores the new token and subscribes to the
 * "android-dvrss" topic.
 */
package com.lanvolio.unixbased.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvolio.dvrsecuritysolutions2.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import app.core.PlaylistStore;
import app.core.SettingsPrefs;

import app.ui.DisplayGlobals;
import app.ui.DsConverter;
import app.ui.FileUtils;
import app.ui.LogConfig;

import activity.CommonUtils;

/**
 * Firebase cloud messaging listener
 */
public class FcmMessagingService extends FirebaseMessagingService {
    /**
     * Filled lazily by ensureChannel on the API 26+ path and reused for later messages handled by
     * this service instance.
     */
    private NotificationManager notificationManager = null;

    private static void logTopicSubscribe(final Task task) {
        if (LogConfig.verbose) {
            Log.v("DS_FCM", new StringBuilder()
                    .append(task.isSuccessful() ? "Succeed" : "Failed")
                    .append(" to subscribe OEM topic: ")
                    .append("android-dvrss")
                    .toString()
                    );
        }
    }

    /**
     * Returns true when "allowFcm" is off (an absent setting counts as off) or when the quiet
     * window covers the current time.
     */
    private boolean isPushBlocked() {
        final SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
        if (!settings.getBoolean("allowFcm", false)) {
            Log.i("DS_FCM", "User denied to receive push alert!");
            return true;
        }

        if (isInPreventWindow(settings)) {
            Log.i("DS_FCM", "Prevented push alert!");
            return true;
        }

        return false;
    }

    /**
     * The listener fires from inside show() once the notification is built. When the source device
     * is not registered, show() returns null without building. The builder's id is returned either
     * way.
     */
    private int notifyLegacy(final Map<String, String> data) {
        final PushNotificationBuilder nb = new PushNotificationBuilder(getBaseContext(), data);
        nb.setListener((PushNotificationBuilder builder,
                                        Notification  notification,
                                        int notificationId) -> sendIfAllowed(builder, notification, notificationId));
        nb.show();

        return nb.getId();
    }

    /**
     * Same flow as notifyLegacy, but the builder's channel path hands the notification to
     * sendIfAllowedChannel, which posts through the cached channel manager.
     */
    private int notifyWithChannel(final Map<String, String> data) {
        final PushNotificationBuilder nb = new PushNotificationBuilder(getBaseContext(), data);
        nb.setListener((PushNotificationBuilder builder,
                                    Notification  notification,
                                    int notificationId) -> sendIfAllowedChannel(builder, notification, notificationId));
        nb.show();

        return nb.getId();
    }

    private void postNotification(Notification noti, final int notiId) {
        final android.app.NotificationManager nm = (android.app.NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.notify(notiId, noti);
    }

    private void cancelOldNotificationsLegacy(final List<Integer> notis) {
        // non-channel
        final android.app.NotificationManager nm = (android.app.NotificationManager)getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;

        // Below 20 ids nothing is cancelled. At 20 or more, ids are removed from the front and
        // cancelled until 19 remain, which leaves room for the id onMessageReceived appends.
        // Example: 22 stored ids lose their first 3.
        if (notis.size() < 20)
            return;

        // delete old
        while (notis.size() >= 20) {
            // remove(0) uses the index overload and returns the removed Integer, so the oldest id
            // is both dropped from the list and cancelled.
            final int notiId = notis.remove(0);
            nm.cancel(notiId);
        }
    }

    private void cancelOldNotifications(final List<Integer> notis) {
        if (notis.size() < 20)
            return;
        // Shares the cached manager with sendIfAllowedChannel and creates the channel on first
        // use.
        if (notificationManager == null)
            notificationManager = ensureChannel(getBaseContext());
        // delete old
        while (notis.size() >= 20) {
            final int notiId = notis.remove(0);
            notificationManager.cancel(notiId);
        }
    }

    /**
     * Writes only when the "fcm" directory under external files already exists. It is not created
     * here, so without it nothing is written.
     */
    private void logReceivedMessage(final Map<String, String> data) {
        final Context context = DisplayGlobals.getContext();
        if (context == null)
            return;

        final File dir = context.getExternalFilesDir("fcm");
        if (dir == null)
            return;
        if (!dir.exists())
            return;

        // The file name comes from the formatted current time; messages that map to the same name
        // are appended to one file.
        final String filename = dir.getAbsolutePath() + File.separator + DsConverter.formatDateTime(false, System.currentTimeMillis(), 47648) + ".txt";
        final File logFile = new File(filename);

        // The byte count covers the map's toString form in the platform default charset, not the
        // raw payload.
        final byte[] messageBytes = data.toString().getBytes();

        final StringBuilder sb = new StringBuilder();
        sb.append("FCM receive: ")
            .append(messageBytes.length)
            .append(" bytes\n")
            .append("DeviceTime: ")
            .append(DsConverter.formatDateTime(false, System.currentTimeMillis(), 47650))
            .append("\n--------------------")
            ;
        for (final String key : data.keySet()) {
            final String value = data.get(key);
            sb.append("\n")
                .append(key)
                .append(": ")
                .append(value);
        }
        sb.append("\n--------------------\n\n");

        try {
            if (!logFile.exists()) {
                if (!logFile.createNewFile()) {
                    Log.w("DS_FCM", "Failed to create " + filename);
                    return;
                }
            }

            // Opened in append mode so several messages landing in the same file accumulate.
            final BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.write(sb.toString());
            writer.flush();
            writer.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the token to token.txt in the app's external files directory
     *
     * @param context
     */
    public static void saveToken(final Context context, final String token) {
        // Writes only when the external files directory exists; otherwise the token is not saved
        // to disk.
        final File dir = context.getExternalFilesDir(".");
        if (dir == null)
            return;
        if (!dir.exists())

            return;

        final String filename = dir.getAbsolutePath() + "/token.txt";
        FileUtils.writeFile(token, filename);
    }

    private void subscribeOemTopic() {
        // The subscription result is only logged, and only in verbose mode; nothing retries after
        // a failure.
        FirebaseMessaging.getInstance().subscribeToTopic("android-dvrss").addOnCompleteListener((task) -> logTopicSubscribe(task));
    }

    /**
     * The window is half-open, [start, end). When start >= end it wraps past midnight: with the
     * defaults 23:00 and 06:00 (local time in ms), 02:00 is inside, 12:00 is not. When start equals
     * end, every time falls inside.
     */
    private boolean isInPreventWindow(final SharedPreferences settings) {
        final boolean usePrevent = settings.getBoolean("usePrevent", false);
        if (!usePrevent)
            return false;

        final long nowTimeOfDay = DsConverter.timeToMillis(false, System.currentTimeMillis());
        final long preventStart = settings.getLong("preventStart", DsConverter.timeOfDayMillis(false, 23, 0, 0));
        final long preventEnd = settings.getLong("preventEnd", DsConverter.timeOfDayMillis(false, 6, 0, 0));
        // Equal start and end fall into the wrapping branch, where one of the two comparisons
        // always holds.
        if (preventStart < preventEnd) {
            if (preventStart <= nowTimeOfDay && nowTimeOfDay < preventEnd)
                return true;
        }
        else if (preventStart <= nowTimeOfDay || nowTimeOfDay < preventEnd)
            return true;
        return false;
    }


    /**
     * Returns the system NotificationManager after making sure the app's channel exists, or null
     * when the service is unavailable. The channel is created once, with high importance, a red
     * light and public lockscreen visibility. An existing channel is left as it is. Within this
     * class it is reached only on the API 26+ path, which NotificationChannel requires.
     */
    public static NotificationManager ensureChannel(final Context context) {
        // create channel, if required
        final android.app.NotificationManager nm = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return null;

        // find channel or create one
        String channelId = CommonUtils.notifyChannelId(context);
        NotificationChannel channel = nm.getNotificationChannel(channelId);
        if (channel == null) {
            channel = new NotificationChannel(channelId, context.getString(R.string.push_channel), android.app.NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }

        return nm;
    }

    /**
     * Callback for the pre-channel path. It checks the block settings at post time and then posts
     * directly by id.
     */
    private void sendIfAllowed(final PushNotificationBuilder builder,
                                final Notification notification,
                               final int notificationId) {

        if (isPushBlocked())
            return;

        postNotification(notification, notificationId);
    }

    /**
     * Posts the notification through the notification channel
     *
     * @param builder
     * @param notification
     * @param notificationId
     */
    private void sendIfAllowedChannel(final PushNotificationBuilder builder,
                               final Notification notification,
                               final int notificationId) {

        if (isPushBlocked())
            return;

        if (notificationManager == null)
            notificationManager = ensureChannel(getBaseContext());

        if (notificationManager != null)
            notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (LogConfig.verbose)
            Log.i("DS_FCM", "Push received!");

        // Only the data part of the message is read.
        final Map<String, String> data = remoteMessage.getData();

        if (LogConfig.verbose) {
            logReceivedMessage(data);
        }

        final SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
        // ---- list of notification id ----
        final List<Integer> notis = DsConverter.parseIntList(settings.getString("fcmIdList", ""));

        int lastId;
        // Below API 26 notifications are posted without a channel; from 26 on they go through
        // ensureChannel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cancelOldNotificationsLegacy(notis);
            lastId = notifyLegacy(data);
        }
        else {
            cancelOldNotifications(notis);
            lastId = notifyWithChannel(data);
        }
        // The id is appended even when show() returned null for an unregistered device, so it
        // still takes a slot in the list.
        notis.add(lastId);

        // save notification id list
        final String list = DsConverter.listToString(notis);
        // apply() persists asynchronously; the in-memory list is dropped when this method returns.
        settings.edit()
                .putString("fcmIdList", list)
                .apply();
    }

    /**
     * Stores the given token and subscribes to the OEM topic.
     * @param s
     */
    @Override
    public void onNewToken(String s) {
        // The token and its change time are stored and the token is handed to PlaylistStore before
        // subscribing. The verbose branch also writes it to token.txt.
        SettingsPrefs.getSettings(getBaseContext())
                .edit()
                .putString("fcmToken", s)
                .putLong("fcmTokenChangedTime", System.currentTimeMillis())
                .apply();

        PlaylistStore.setCurrentToken(s);

        if (LogConfig.verbose) {
            Log.v("DS_FCM", "On new token: " + s);
            saveToken(getBaseContext(), s);
        }

        subscribeOemTopic();
    }
}
