/*
 * Runs the gallery end to end. It writes one PNG snapshot into a fresh working folder, adds
 * thumbnail rows for files that don't exist, opens Main on menu scene 4, and waits until the grid
 * lists one thumbnail and the stale rows are gone. A tap on the first cell starts GalleryDetail
 * for a result. The test builds that activity from the same intent, deletes the image through its
 * confirm dialog and checks that both the file and the activity end. Handing RESULT_OK back to
 * Main makes the grid reload and show its empty message.
 */
package gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.gallery.GalleryDetail;
import com.lanvolio.unixbased.view.GalleryTableView;
import com.lanvolio.unixbased.view.GalleryView;
import com.lanvolio.unixbased.view.GalleryViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.core.DeviceDatabase2;
import app.render.AnimatedRow;
import testutil.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryViewTest.ProcessMemoryShadow.class)
public class GalleryFragmentTest {
    @Test
    public void listsASavedSnapshotThatTheDetailPagesToAndDeletes() throws Exception {
        File work = Screens.fresh();
        File day = new File(work, "images/20240601");
        day.mkdirs();
        // The dated folder and the ch1_ file name come back later as the detail page's path,
        // relative to the working folder.
        File snapshot = new File(day, "ch1_20240601120000.png");
        try (FileOutputStream out = new FileOutputStream(snapshot)) {
            // Writes a real 32x18 PNG rather than an empty file.
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Thumbnail rows whose files are gone: the gallery's clean-up removes them.
        for (String gone : new String[] {"images/20240601/gone.png", "images/20240530/gone.mp4"})
            DeviceDatabase2.saveThumbnail(gone, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        Main main = Screens.main(4);
        GalleryTableView grid = main.findViewById(R.id.gallery_view);
        TextView message = main.findViewById(R.id.message_text);
        // Both waits poll, since the listing and the clean-up finish off the main thread.
        Screens.runUntil(() -> grid.getThumbnailCount() == 1 && message.getVisibility() == View.GONE);
        Screens.runUntil(() -> DeviceDatabase2.getThumbnailNames().stream().noneMatch(name -> name.contains("gone")));

        float y = AnimatedRow.largeSize + 5;   // inside the first cell, under the folder's title row
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        // A down and an up at the same point 10 ms apart read as a tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, y, 0));
        // Main is expected to start the detail for a result, and that result is handed back below.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GalleryDetail.class.getName(), open.intent.getComponent().getClassName());

        // Robolectric doesn't launch the started activity, so the test builds GalleryDetail itself
        // from the captured intent.
        GalleryDetail detail = Robolectric.buildActivity(GalleryDetail.class, open.intent).setup().get();
        GalleryView pages = detail.findViewById(R.id.renderview);
        assertEquals("images/20240601/ch1_20240601120000.png", pages.getCurrentPage().imagePath);
        detail.findViewById(R.id.delete_btn).performClick();
        // Confirms the deletion in the dialog that the delete button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets main-looper work run before the file and the activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(snapshot.exists());
        assertTrue(detail.isFinishing());

        // Returns the detail's result to Main as if it had finished with RESULT_OK; the grid then
        // reloads and finds the folder empty.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        Screens.runUntil(() -> "No saved images or videos.".equals(message.getText().toString()));
        assertEquals(0, grid.getThumbnailCount());
    }
}
