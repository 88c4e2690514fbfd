/*
 * Checks two of Intro's start paths. In the first, a launcher start with one saved device loads
 * the devices into PlaylistStore and opens SelectorList, and that screen's third menu row opens
 * Main on the event log. In the second, a link without an id and no saved device falls back to the
 * normal start, which shows one question and starts no activity. startIntro runs Intro through
 * setup, gives the main looper one second, and returns the activity it started, or null.
 */
package com.lanvolio.unixbased.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.lanvolio.dvrsecuritysolutions2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.connection.ConnectionConfig;
import app.core.DeviceDatabase2;
import app.core.PlaylistStore;
import app.eventlog.EventLogFragment;
import testutil.Screens;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent startIntro(Intent intent) {
        Robolectric.buildActivity(Intro.class, intent).setup();
        // Only work Intro posts within this one second is run. A start delayed past that would not
        // be seen, and startIntro would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void introLoadsDevicesAndOpensSelectorListWhoseMenuOpensMain() throws Exception {
        Screens.fresh();
        Screens.device("Shop", null);
        PlaylistStore.setItems(null);   // Intro loads them

        Intent next = startIntro(new Intent(Intent.ACTION_MAIN));
        assertEquals(SelectorList.class.getName(), next.getComponent().getClassName());
        assertEquals("Shop", PlaylistStore.getItems().get(0).name);

        Activity selector = Robolectric.buildActivity(SelectorList.class, next).setup().get();
        ListView menu = selector.findViewById(R.id.listview);
        // The menu has six rows, and any change in their count or order changes which row position
        // 2 is.
        assertEquals(6, menu.getAdapter().getCount());
        // Position 2 is the third row, and the intent it starts carries selectedIndex 3, so row
        // positions and Main's indexes differ by one here.
        menu.performItemClick(null, 2, menu.getItemIdAtPosition(2));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(3, open.getIntExtra("selectedIndex", 0));

        Main main = Robolectric.buildActivity(Main.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer) instanceof EventLogFragment);
    }

    @Test
    public void linkWithoutIdFallsBackToOneNormalStart() {
        // Makes sure the database is set up before every device left by earlier tests is removed.
        DeviceDatabase2.getInstance(app);
        for (ConnectionConfig c : DeviceDatabase2.getAllDevices()) DeviceDatabase2.removeDevice(c);
        // No usable working folder (one that an earlier test chose is replaced by a missing one).
        PlaylistStore.getThumbnailCache(app).handleFolderResult(app, 54959, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing"))));
        Intent next = startIntro(new Intent(Intent.ACTION_VIEW, Uri.parse("http://open?ip=127.0.0.1&port=9000")));
        // No saved device: the normal start asks once for the folder to import from, and opens no player.
        assertNull(next);
        // Exactly one dialog shown in this test means the folder question was asked once and was
        // not repeated for the link.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
