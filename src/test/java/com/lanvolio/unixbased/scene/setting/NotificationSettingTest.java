/*
 * Checks that the quiet-time window set on NotificationSetting decides whether a push posts a
 * notification. pick opens a button's time dialog and confirms a whole hour with minute 0.
 * notificationsAfterAPush sends one push for dvr-7 and returns the count of all notifications
 * posted so far, so counts add up across calls.
 */
package com.lanvolio.unixbased.scene.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import com.lanvolio.dvrsecuritysolutions2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.core.SettingsPrefs;
import testutil.Screens;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {
    private static void pick(Button button, int hour) {
        button.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int notificationsAfterAPush() {
        Screens.push("Motion", "dvr-7");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void quietTimeIsStoredAndHonouredByAnIncomingPush() throws Exception {
        Screens.fresh();
        Screens.device("Shop", "dvr-7");
        SettingsPrefs.getSettings(RuntimeEnvironment.getApplication()).edit().putBoolean("allowFcm", true).commit();
        NotificationSetting screen = Robolectric.buildActivity(NotificationSetting.class).setup().get();
        Button start = screen.findViewById(R.id.prevent_start_btn);
        Button end = screen.findViewById(R.id.prevent_end_btn);
        // Before any pick, the buttons show the defaults 23:00 and 06:00, written with spaces
        // around the colon.
        assertEquals("23 : 00", start.getText().toString());
        assertEquals("06 : 00", end.getText().toString());

        ((CheckBox) screen.findViewById(R.id.prevent_push_check)).setChecked(true);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Adding 23 modulo 24 gives the hour before now, so the window runs from an hour ago to an
        // hour ahead. At 00:xx that is 23 to 1, across midnight.
        pick(start, (hour + 23) % 24);
        pick(end, (hour + 1) % 24);
        assertEquals(String.format("%02d : 00", (hour + 1) % 24), end.getText().toString());
        // Now lies inside the window, so the push posts nothing.
        assertEquals(0, notificationsAfterAPush());

        // Starting the window one hour ahead puts now outside it. This push therefore posts the
        // first notification, and the count is 1.
        pick(start, (hour + 1) % 24);
        pick(end, (hour + 2) % 24);
        assertEquals(1, notificationsAfterAPush());
    }
}
