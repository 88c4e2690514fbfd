package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.fcm.FcmMessagingService;
import com.lanvolio.unixbased.scene.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import activity.BaseFragment;
import app.connection.ConnectionConfig;
import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;

/** A fresh app state for screen tests: empty database and store, a working folder, the English texts. */
public final class Screens {
    private Screens() {}

    public static File fresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] { DeviceDatabase2.class, PlaylistStore.class }) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        File work = new File(app.getFilesDir(), "work");
        work.mkdirs();
        SettingsPrefs.getSettings(app).edit().putString("workingDirectory", Uri.fromFile(work).toString()).commit();
        DeviceDatabase2.getInstance(app);
        PlaylistStore.getInstance();
        Localizer.load(app);
        return work;
    }

    /**
     * A device saved as EditDevice saves it (its login goes with it), that the recorder stand-in
     * (127.0.0.1:8000, admin) answers; returns its entry in the reloaded store.
     */
    public static ConnectionConfig device(String name, String pushId) {
        ConnectionConfig device = new ConnectionConfig();
        device.name = name;
        device.pushDeviceId = pushId;
        device.userDataAddr = "127.0.0.1";
        device.userDataPort = 8000;
        device.autoLogin = true;
        device.username = "admin";
        device.password = "admin1234";
        device.sortOrder = PlaylistStore.getMaxOrder() + 1;
        device.detailsLoaded = true;
        device.fillDefaults();
        DeviceDatabase2.saveDevice(device, true);
        PlaylistStore.loadItems();
        return PlaylistStore.findByKey(device.deviceUuid);
    }

    /** A push message for the recorder with this push id, as the push service hands it over. */
    public static void push(String title, String pushId) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", "CH1");
        data.putString("device_ix", pushId);
        data.putString("event_time", "20240102030405");
        data.putString("event_channel", "1");
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10); // the recorder stand-in and the worker threads run in real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Main opened on one of its menu scenes (SelectorList's selectedIndex). */
    public static Main main(int selectedIndex) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("selectedIndex", selectedIndex)).setup().get();
        runUntil(() -> scene(main) != null && scene(main).getView() != null);
        return main;
    }

    public static BaseFragment scene(Main main) {
        return (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
    }
}
