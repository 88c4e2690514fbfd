/*
 * Opens the settings list on Main at index 5 and drives its rows by position: it picks colours and
 * the POS style, hides a control button, toggles auto backup, saves installer details and opens
 * the manual. It then checks what SettingsPrefs keeps and what the player, the start screen and
 * SelectorList show. openRow clicks a row and returns the latest dialog. player opens the live
 * scene for a device so that saved choices can be read back from it.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.scene.Intro;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.SelectorList;
import com.lanvolio.unixbased.scene.player.PlayerFragment;
import com.lanvolio.unixbased.scene.setting.SettingInstaller;
import com.lanvolio.unixbased.view.GalleryViewTest;
import com.lanvolio.unixbased.view.RenderView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.connection.ConnectionConfig;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import testutil.Screens;

/** Settings rows (in order: colours, POS, control buttons, 24 h, backup, firmware, notifications, installer, version). */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * Set on the first openRow call and reused afterwards, so a test opens Main through it only
     * once.
     */
    private ListView rows;

    @After
    public void tearDown() {
        DraConnectionManager.getInstance(RuntimeEnvironment.getApplication()).release();
    }

    /**
     * position follows the row order listed above the class. Idling after the click lets the row
     * show its dialog, which is then returned as the latest one.
     */
    private AlertDialog openRow(int position) throws Exception {
        if (rows == null) rows = Screens.main(5).findViewById(R.id.listview);
        rows.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x, float y) {
        // Only a down event with zero times is sent, and the picker is expected to choose its
        // colour from that point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The live player of the device, opened as the start screen does for the primary device. */
    private static PlayerFragment player(ConnectionConfig device) throws Exception {
        // Marks the device active, opens Main at index 1 and waits until the scene is a
        // PlayerFragment whose view exists.
        PlaylistStore.setActive(device);
        Main main = Screens.main(1);
        Screens.runUntil(() -> Screens.scene(main) instanceof PlayerFragment && Screens.scene(main).getView() != null);
        return (PlayerFragment) Screens.scene(main);
    }

    private static float[] colour(RenderView view, String name) throws Exception {
        // Reads the named private array field of RenderView by reflection.
        java.lang.reflect.Field f = RenderView.class.getDeclaredField(name);
        f.setAccessible(true);
        return (float[]) f.get(view);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourAndPosPickersSaveTheChoiceThatThePlayerShows() throws Exception {
        Screens.fresh();
        ConnectionConfig device = Screens.device("Shop", "dvr-7");
        AlertDialog colours = openRow(0);
        touch(colours.findViewById(R.id.color_picker), 45, 10);   // the yellow block of the palette
        ((SeekBar) colours.findViewById(R.id.brightness_bar)).setProgress(150);   // half way to white
        ok(colours);
        AlertDialog pos = openRow(1);
        touch(pos.findViewById(R.id.color_picker), 75, 10);   // green
        ((SeekBar) pos.findViewById(R.id.size_slider)).setProgress(20);
        ok(pos);
        // Slider progress 20 is stored as a size of 50, so the saved value is not the raw
        // progress.
        assertEquals(50, SettingsPrefs.getSettings(RuntimeEnvironment.getApplication()).getInt("viewerPosSize", 0));

        RenderView view = player(device).getView().findViewById(R.id.renderview);
        // Yellow taken half way to white keeps red and green at 1, raises blue to 127/255 and
        // leaves the last value at 1.
        assertArrayEquals(new float[] {1f, 1f, 127 / 255f, 1f}, colour(view, "backgroundColor"), 0.001f);
        assertArrayEquals(new float[] {0f, 1f, 0f, 1f}, colour(view, "posColor"), 0.001f);
    }

    @Test
    public void hiddenControlButtonsAreSavedAndLeftOutOfThePlayer() throws Exception {
        Screens.fresh();
        ConnectionConfig device = Screens.device("Shop", "dvr-7");
        AlertDialog dialog = openRow(2);
        // The first child of the first row of live buttons; the assertions below show it is the
        // PTZ button.
        View ptz = ((ViewGroup) dialog.findViewById(R.id.live_buttons_1_layer)).getChildAt(0);
        ptz.performClick();
        assertTrue(ptz.isSelected());
        ok(dialog);

        ViewGroup bar = player(device).getView().findViewById(R.id.control_button_layer);
        // Button labels are collected so the check can show that PTZ is left out while Speaker
        // stays.
        Screens.runUntil(() -> bar.getChildCount() > 0);   // the bar is built once the device has connected
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) shown.add(((Button) bar.getChildAt(i)).getText().toString());
        assertFalse(shown.toString(), shown.contains("PTZ"));
        assertTrue(shown.toString(), shown.contains("Speaker"));
    }

    private int startAfterADeviceChange(File work) {
        // Clears the last backup time and sets the last change two days back (2 × 86,400,000 ms).
        // The test then starts Intro, idles a second, counts the backup_ files and deletes them,
        // so the next call starts from none.
        SettingsPrefs.getSettings(RuntimeEnvironment.getApplication()).edit().remove("latestDeviceBackupTime")
                .putLong("latestDeviceChangedTime", System.currentTimeMillis() - 2 * 86400000L).commit();
        Robolectric.buildActivity(Intro.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String[] backups = work.list((dir, name) -> name.startsWith("backup_"));
        for (String name : backups) new File(work, name).delete();
        return backups.length;
    }

    @Test
    public void autoBackupToggleDecidesWhetherTheStartBacksUpChangedDevices() throws Exception {
        File work = Screens.fresh();
        Screens.device("Shop", "dvr-7");
        openRow(4);
        // One click on row 4 shows Off and a start makes no backup; a second click turns it back
        // on, and the next start makes one.
        TextView status = rows.getAdapter().getView(4, null, rows).findViewById(R.id.meta_text);
        assertEquals("Off", status.getText().toString());
        assertEquals(0, startAfterADeviceChange(work));
        openRow(4);
        assertEquals(1, startAfterADeviceChange(work));
    }

    @Test
    public void installerInfoIsSavedAndShownOnTheStartScreen() throws Exception {
        Screens.fresh();
        openRow(7);
        // Row 7 starts SettingInstaller, and the test builds that activity from the started
        // Intent.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SettingInstaller installer = Robolectric.buildActivity(SettingInstaller.class, open).setup().get();
        ((EditText) installer.findViewById(R.id.name_input)).setText("Kim Security");
        installer.findViewById(R.id.save_btn).performClick();
        assertTrue(installer.isFinishing());

        // Once a name is saved, the installer panel on SelectorList becomes visible and shows it.
        View panel = Robolectric.buildActivity(SelectorList.class).setup().get().findViewById(R.id.installer_info_layer);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Kim Security", ((TextView) panel.findViewById(R.id.name_text)).getText().toString());
    }

    @Test
    @Config(shadows = GalleryViewTest.ProcessMemoryShadow.class)
    public void manualShowsItsPages() throws Exception {
        Screens.fresh();
        ListView pages = Screens.main(6).findViewById(R.id.listview);
        // Waits for all 18 pages, then checks that the first page's image is visible and has a
        // drawable.
        Screens.runUntil(() -> pages.getAdapter().getCount() == 18);
        ImageView first = pages.getAdapter().getView(0, null, pages).findViewById(R.id.image);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertNotNull(first.getDrawable());
    }
}
