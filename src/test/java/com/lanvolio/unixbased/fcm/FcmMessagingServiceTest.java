/*
 * Checks the path a push takes from arrival to playback. A push for a saved device is stored as an
 * event and posted as a notification. That notification's tap intent, given to NotiStarter while
 * the start screen is up, leads to Main showing the player. The steps must run in this order,
 * because each one uses the intent or pending event the step before it produced, and they share
 * state through the static DeviceDatabase2 and PlaylistStore.
 */
package com.lanvolio.unixbased.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.NotiStarter;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.SelectorList;
import com.lanvolio.unixbased.scene.player.PlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.connection.PushMessage;
import app.core.DeviceDatabase2;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import testutil.Screens;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    @Test
    public void pushBecomesSavedEventAndNotificationWhoseTapOpensTheEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screens.fresh();
        Screens.device("Shop", "dvr-7");
        // The allowFcm setting is turned on before the push, because the rest of the test expects
        // both a stored event and a notification from it.
        SettingsPrefs.getSettings(app).edit().putBoolean("allowFcm", true).apply();

        Screens.push("Motion", "dvr-7");

        PushMessage saved = null;
        // Scans the first 100 events and keeps the last one from dvr-7. If none matches, saved
        // stays null and the next line throws instead of failing an assertion.
        for (PushMessage event : DeviceDatabase2.getEvents(0, 100)) if ("dvr-7".equals(event.deviceId)) saved = event;
        assertEquals("Motion", saved.title);
        assertEquals("2024-01-02 03:04:05", saved.eventTime);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, which relies on this push being the only one posted
        // in the test.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotiStarter.class.getName(), tap.getComponent().getClassName());

        // The app is running on its start screen: the tap parks the event and the start screen
        // opens Main on playback, which shows the event in the player.
        PlaylistStore.setPendingPush(null);
        // SelectorList is built first so that the app sits on its start screen when the tap
        // arrives. Clearing the started list afterwards leaves only what NotiStarter starts.
        Robolectric.buildActivity(SelectorList.class).setup();
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(NotiStarter.class, tap).setup();
        assertEquals("Motion", PlaylistStore.getPendingPush().title);
        Intent open = shadowOf(app).getNextStartedActivity();
        // Index 2 selects playback in Main's menu, the same value PlayerScreensTest uses to open
        // playback.
        assertEquals(2, open.getIntExtra("selectedIndex", 0));
        Main main = Robolectric.buildActivity(Main.class, open).setup().get();
        // Lets work posted on the main looper, such as Main's fragment change, run before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer) instanceof PlayerFragment);
    }
}
