/*
 * Static helpers for notification checks, hour and minute text, media extensions and the
 * notification channel id. formatTime feeds formatHourMinute, whose space-separated output
 * parseTime splits back, so both depend on the same translated AM/PM words, and
 * canShowNotifications looks up the channel named by notifyChannelId.
 */
package activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

import app.core.Localizer;

import app.core.SettingsPrefs;

import app.ui.DsConverter;

import app.ui.UiCompat;

public class CommonUtils {

    /**
     * Any failing gate returns false: the UiCompat check first, then before Android O the allowFcm
     * preference (default true), and from O on a missing manager, a missing channel, a channel at
     * IMPORTANCE_NONE, or notifications switched off for the whole app.
     */
    public static boolean canShowNotifications(Context context) {
        if (!UiCompat.isNotificationEnabled(context)) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return SettingsPrefs.getSettings(context).getBoolean("allowFcm", true);

        } else {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return false;

            NotificationChannel channel = manager.getNotificationChannel(notifyChannelId(context));
            if (channel == null) return false;
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;

            return manager.areNotificationsEnabled();
        }
    }

    public static String formatTime(Context context, boolean utc, long value) {
        int[] times = DsConverter.toDateFields(utc, value);
        return formatHourMinute(context, times[3], times[4]);
    }

    /**
     * Splits on single spaces, so "09 : 30" has three parts and gives {9, 30}, while "PM 01 : 05"
     * has four and adds 12, giving {13, 5}; fewer than three parts gives {0, 0}.
     */
    public static int[] parseTime(String str) {
        final String REGEX = " ";
        String[] parts = str.split(REGEX);

        if (parts.length < 3) {
            return new int[]{0, 0};
        }

        String wordAm = Localizer.translate("l10n_am");
        String wordPm = Localizer.translate("l10n_pm");
        if (wordAm.equals(parts[0]) && parts.length == 4) {
            return new int[]{DsConverter.parseInt(parts[1]), DsConverter.parseInt(parts[3])};

        } else if (wordPm.equals(parts[0]) && parts.length == 4) {
            return new int[]{12 + DsConverter.parseInt(parts[1]), DsConverter.parseInt(parts[3])};

        } else {
            return new int[]{DsConverter.parseInt(parts[0]), DsConverter.parseInt(parts[2])};
        }
    }

    /**
     * In 12-hour mode hours 0 to 11 get the AM word and later hours drop by 12, so 13:05 prints as
     * "PM 01 : 05".
     */
    public static String formatHourMinute(Context context, int hour, int minute) {
        if (SettingsPrefs.getSettings(context).getBoolean("show24hForCalendar", true)) {
            return String.format(Locale.getDefault(), "%02d : %02d", hour, minute);

        } else {
            if (hour < 12) {
                return String.format(Locale.getDefault(), "%s %02d : %02d",
                        Localizer.translate("l10n_am"), hour, minute);
            } else {
                return String.format(Locale.getDefault(), "%s %02d : %02d",
                        Localizer.translate("l10n_pm"), hour - 12, minute);
            }
        }
    }

    /**
     * Matching is exact and case-sensitive, so "PNG" returns false.
     */
    public static boolean isImageExtension(String ext) {
        return ext.equals("png") || ext.equals("jpg");
    }

    public static boolean isVideoExtension(String ext) {
        return ext.equals("mp4") || ext.equals("avi");
    }

    public static String notifyChannelId(Context context) {
        return context.getPackageName() + ".NOTIFY";
    }

}
