/*
 * Drives Main's device scene, opened with selectedIndex 1, through Robolectric to add, edit,
 * delete, reorder, export, import and QR-scan devices. Each test checks both the on-screen list
 * and what PlaylistStore and DeviceDatabase2 keep afterwards. A test starts from Screens.fresh,
 * seeds devices and then calls openScene. Any screen the scene launches is built by next from the
 * Intent that was started, and its result is fed back by returnTo, which pauses and resumes Main
 * around receiveResult. tearDown releases the connection manager instance and clears the camera
 * image property, because both outlive a single test.
 */
package app.devicelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.runUntil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.fcm.FcmMessagingService;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.device.EditDevice;
import com.lanvolio.unixbased.scene.device.EditDevicePush;
import com.lanvolio.unixbased.scene.device.ImportDevice;
import com.lanvolio.unixbased.scene.device.QRScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.connection.ConnectionConfig;
import activity.DeviceCodec;
import app.core.DeviceDatabase2;
import app.core.PlaylistStore;
import app.ui.SwipeRevealListener;
import testutil.Screens;

/** The device jobs from Main's device scene, against the recorder stand-in (127.0.0.1:8000, admin). */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Main> controller;
    private Main main;
    /**
     * Set only by openScene, so every helper that reads it needs openScene to have run first.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
        // Reset because it is a static flag, and a value left by an earlier test would carry over.
        SwipeRevealListener.globallyLocked = false;
        PlaylistStore.setCurrentToken("fcm-token");   // the push token and consent Intro sets at start
        FcmMessagingService.ensureChannel(app);
    }

    @After
    public void tearDown() {
        DraConnectionManager.getInstance(app).release();
        // Cleared so that a later test's scanner does not read an image written by a QR test.
        System.clearProperty("vision.camera.image");
    }

    private void openScene() throws InterruptedException {
        // Loads the stored devices into PlaylistStore before the activity builds its list, so
        // devices seeded by the test appear in it.
        PlaylistStore.loadItems();
        // setup takes the activity through create, start and resume; the extra 1 selects the
        // device scene.
        controller = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("selectedIndex", 1)).setup();
        main = controller.get();
        // Polls because the list view exists only once the scene has been attached.
        runUntil(() -> main.findViewById(R.id.listview) != null);
        list = main.findViewById(R.id.listview);
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        // Names are read in adapter order, which can differ from the order of the child views;
        // every assertion on the list compares against this order.
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).name);
        return names;
    }

    private void menu(int id) {
        // The latest PopupMenu is the one this click just showed, and its listener is called
        // directly with the item looked up by id.
        main.findViewById(R.id.title_right_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /** Starts the screen the device scene asked for, and returns it. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next Intent from the started-activity queue of from, so each call uses up one
        // launch, and the assertion fails if the scene opened a different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the same Intent keeps the extras and request the scene sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to Main. */
    private void returnTo(Activity screen) throws InterruptedException {
        // Waits until the screen calls finish, because the save path can still be working when the
        // click returns.
        runUntil(screen::isFinishing);
        // Main is paused while the result arrives and resumed afterwards, in the order a device
        // delivers onActivityResult. The idle then drains the main looper, so work posted by the
        // result or by resume has run before the assertions.
        controller.pause();
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, then drains the main looper so
        // the work its handler posts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText input(Activity screen, int row) {
        // Each form row is a layout with a child whose id is input, and row picks which layout.
        return screen.findViewById(row).findViewById(R.id.input);
    }

    private static void tap(View view, int action, float x, float y) {
        // Builds a single-pointer event whose down time and event time are both the current
        // uptime, then dispatches it straight to the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void addDeviceByHandRefusesEmptyNameThenSavesAndLists() throws Exception {
        openScene();
        menu(R.id.menu_add_manual);
        EditDevice edit = next(main, EditDevice.class);
        // Saving with an empty name must show this toast and leave the form open.
        edit.findViewById(R.id.save_btn).performClick();
        assertEquals("Enter the device name.", ShadowToast.getTextOfLatestToast());

        input(edit, R.id.device_name_layer).setText("Shop");
        ((CheckBox) edit.findViewById(R.id.magic_ip_layer).findViewById(R.id.checkbox)).setChecked(false);
        input(edit, R.id.address_layer).setText("127.0.0.1");
        input(edit, R.id.port_layer).setText("8000");
        ((CheckBox) edit.findViewById(R.id.auto_login_layer).findViewById(R.id.checkbox)).setChecked(true);
        input(edit, R.id.id_layer).setText("admin");
        input(edit, R.id.password_layer).setText("admin1234");
        edit.findViewById(R.id.save_btn).performClick();
        // Saved, then connected: push support checked and the token registered before the screen closes.
        returnTo(edit);
        // The list shows the saved device only after its result is handed back to Main.
        assertEquals(List.of("Shop"), listed());
        assertEquals("recorder-0001", PlaylistStore.getItems().get(0).pushDeviceId);
    }

    @Test
    public void editWhileTheListChecksTheDeviceRenamesAndSendsPushSettingsToTheRecorder() throws Exception {
        ConnectionConfig device = Screens.device("Shop", "recorder-0001");
        // Stored as push-capable, with a token registration time of now.
        device.pushSupported = true;
        device.tokenRegisterTime = System.currentTimeMillis();
        DeviceDatabase2.saveDevice(device, true);
        openScene();
        DraConnectionManager.getInstance(app).startBackgroundProcess();   // as the start screen does
        runUntil(() -> ((DeviceListAdapter) list.getAdapter()).getItem(0).isLiveConnected());   // the firmware check holds it
        // The edit starts while the background connection is still live, which is the case this
        // test covers.
        list.getChildAt(0).findViewById(R.id.edit_btn).performClick();
        EditDevice edit = next(main, EditDevice.class);
        Spinner type = edit.findViewById(R.id.push_noti_type_layer).findViewById(R.id.data_spinner);
        // Position 1 is the push type the recorder reports; the test waits for it and for the
        // progress indicator to close.
        runUntil(() -> !edit.isProgressShowing() && type.getSelectedItemPosition() == 1);   // read from the recorder
        runUntil(() -> !PlaylistStore.getCurrent().isLiveConnected());   // the form's reading session closes

        edit.findViewById(R.id.push_noti_sensor_layer).performClick();
        EditDevicePush channels = next(edit, EditDevicePush.class);
        channels.findViewById(R.id.first_check).performClick();   // sensor off on every channel
        channels.findViewById(R.id.title_left_btn).performClick();
        // Position 2 is the value the test later expects in sent[0].
        type.setSelection(2);
        runUntil(() -> type.getSelectedItemPosition() == 2);
        input(edit, R.id.device_name_layer).setText("Shop 2");
        edit.findViewById(R.id.save_btn).performClick();

        returnTo(edit);
        assertEquals(List.of("Shop 2"), listed());
        // Index 0 must hold the chosen spinner position 2, and indices 8 to 11 the four values
        // left after the sensor was turned off on every channel.
        int[] sent = Dra2JniLib.getPushSendMode();
        assertEquals(2, sent[0]);
        assertArrayEquals(new int[] { 0x1e, 0x1e, 0x1e, 0x1e }, Arrays.copyOfRange(sent, 8, 12));
    }

    @Test
    public void deleteOneAfterConfirmRemovesItsPushTokenAndStaysGone() throws Exception {
        ConnectionConfig shop = Screens.device("Shop", "recorder-0001");
        shop.pushSupported = true;
        shop.tokenRegisterTime = 1;   // push supported, token older than the token change below
        DeviceDatabase2.saveDevice(shop, true);
        Screens.device("Home", null);
        openScene();
        DraConnectionManager.getInstance(app).setTokenUpdateTime(System.currentTimeMillis());   // as the start screen does
        DraConnectionManager.getInstance(app).startBackgroundProcess();
        // A leading "1" in the recorder's device key is taken as registered, and a leading "0"
        // below as removed.
        runUntil(() -> Dra2JniLib.byteArrToString(Dra2JniLib.getDeviceUniqueKey()).startsWith("1"));   // token registered
        // Kept so its background flag and live connection can still be checked after it leaves the
        // list.
        ConnectionConfig gone = ((DeviceListAdapter) list.getAdapter()).getItem(0);
        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        confirm();
        // Waits for both the shorter list and the key going back to "0", because deleting the
        // device also removes its token from the recorder.
        runUntil(() -> listed().size() == 1 && Dra2JniLib.byteArrToString(Dra2JniLib.getDeviceUniqueKey()).startsWith("0"));
        runUntil(() -> !gone.backgroundTask && !gone.isLiveConnected());
        assertEquals(List.of("Home"), listed());
        // Reloading from storage shows that the delete was saved, not only dropped from the
        // adapter.
        PlaylistStore.loadItems();
        assertEquals(List.of("Home"), PlaylistStore.getItems().stream().map(c -> c.name).toList());
    }

    @Test
    public void dragFromHandleReordersAndTheOrderIsKept() throws Exception {
        Screens.device("Shop", null);
        Screens.device("Home", null);
        openScene();
        View first = list.getChildAt(0);
        // A press on the cover, followed by a one-second idle, runs past the long-press timeout
        // and switches the rows into drag mode.
        tap(first.findViewById(R.id.slide_cover_layer), MotionEvent.ACTION_DOWN, 20, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // long press: drag mode
        runUntil(() -> list.getChildAt(0).findViewById(R.id.drag_handle).isShown());

        View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
        int[] at = new int[2], origin = new int[2];
        // The handle centre in list coordinates is its window position minus the list's window
        // position, plus half its size, because the touches below go to the list.
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // 1.2 row heights is more than one row, so the first row lands below the second. For
        // example, with 100-pixel rows the finger moves 120 pixels in four moves of 30.
        float step = first.getHeight() * 1.2f;
        tap(list, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) tap(list, MotionEvent.ACTION_MOVE, x, y + step * i / 4);
        tap(list, MotionEvent.ACTION_UP, x, y + step);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the row settles, then the order is saved
        assertEquals(List.of("Home", "Shop"), listed());

        PlaylistStore.loadItems();
        assertEquals("Home", PlaylistStore.getItems().get(0).name);
        assertEquals("Shop", PlaylistStore.getItems().get(1).name);
    }

    @Test
    public void exportTwoToPionAndImportThemBack() throws Exception {
        Screens.device("Shop", null);
        Screens.device("Home", null);
        openScene();
        menu(R.id.menu_export);
        ((CheckBox) main.findViewById(R.id.select_all_checkbox)).setChecked(true);
        ((EditText) main.findViewById(R.id.filename_input)).setText("two");
        main.findViewById(R.id.export_btn).performClick();
        // The export writes two.pion under files/work and then offers it through a chooser.
        assertTrue(new File(app.getFilesDir(), "work/two.pion").isFile());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        controller.pause().resume();   // back from the share sheet

        // Empties the database so the import has devices to add back.
        for (ConnectionConfig c : DeviceDatabase2.getAllDevices()) DeviceDatabase2.removeDevice(c);
        PlaylistStore.loadItems();
        menu(R.id.menu_import);
        ImportDevice importer = next(main, ImportDevice.class);
        ListView files = importer.findViewById(R.id.listview);
        // The exported file is expected at position 1 of the importer's list, and that position is
        // tapped.
        assertEquals("two.pion", ((TextView) files.getAdapter().getView(1, null, files)).getText().toString());
        files.performItemClick(null, 1, 1);
        confirm();
        assertEquals("2 devices imported.", ShadowToast.getTextOfLatestToast());
        returnTo(importer);
        // Imported devices keep the order they had when exported.
        assertEquals(List.of("Shop", "Home"), listed());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeShownByEditDeviceIsReadIntoANewDeviceForm() throws Exception {
        Screens.device("Shop", null);
        openScene();
        list.getChildAt(0).findViewById(R.id.edit_btn).performClick();
        EditDevice edit = next(main, EditDevice.class);
        // The QR bitmap shown for Shop becomes the camera frame for the scan below.
        showToCamera(((BitmapDrawable) ((ImageView) edit.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap());
        // The form is closed without saving, and its result is handed back before the scan starts.
        edit.finish();
        returnTo(edit);

        // The camera permission is granted before the scanner opens, so it can start the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        menu(R.id.menu_add_qr_code);
        QRScanner scanner = next(main, QRScanner.class);
        // Creating the surface starts scanning, and the scanner finishes itself once it reads a
        // device.
        camera(scanner, true);
        runUntil(scanner::isFinishing);
        camera(scanner, false);
        returnTo(scanner);

        // Main then opens a new EditDevice form filled with the name and address read from the
        // code.
        EditDevice added = next(main, EditDevice.class);
        assertEquals("Add Device", ((TextView) added.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Shop", input(added, R.id.device_name_layer).getText().toString());
        assertEquals("127.0.0.1", input(added, R.id.address_layer).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodeWithoutADeviceIsReportedAndScanningGoesOn() throws Exception {
        // A 180 by 180 code holding plain text with no device in it.
        showToCamera(DeviceCodec.createQrCode("hello", 180, 180, false));
        QRScanner scanner = Robolectric.buildActivity(QRScanner.class).setup().get();
        TextView result = scanner.findViewById(R.id.result_text);
        camera(scanner, true);
        runUntil(() -> result.getText().toString().equals("This QR code holds no device."));
        camera(scanner, false);
        // Unlike a device code, this one leaves the scanner open after the camera stops.
        assertFalse(scanner.isFinishing());
    }

    /** The camera stand-in reads its frames from the image file named by this setting. */
    private void showToCamera(Bitmap code) throws Exception {
        // Saved as PNG at quality 100; the property is set only after the try block has closed the
        // file.
        File image = new File(app.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("vision.camera.image", image.getPath());
    }

    /** The preview surface appears (camera starts) or goes away (camera stops). */
    private static void camera(QRScanner scanner, boolean on) {
        SurfaceView preview = scanner.findViewById(R.id.camera_preview);
        // Every registered callback gets the event in turn, each with the preview's own holder.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (on) c.surfaceCreated(preview.getHolder());
            else c.surfaceDestroyed(preview.getHolder());
        }
    }
}
