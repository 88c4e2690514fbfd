/*
 * Checks GalleryView paging over saved files. Three pages point at a real PNG, a missing file and
 * a video path under the chosen folder. The listener records page changes and video taps into
 * calls, and their order is then compared as one string. ProcessMemoryShadow gives the
 * ActivityManager one empty per-process memory entry, because image loading samples it;
 * PlayerScreensTest uses the same shadow.
 */
package com.lanvolio.unixbased.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Debug;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.core.PlaylistStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryViewTest.ProcessMemoryShadow.class)
public class GalleryViewTest {
    /** Robolectric's ActivityManager gives no per-process memory, which image decoding samples. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Returns one entry whatever pids are asked for, so a caller reading index 0 gets a
            // value.
            return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
        }
    }

    /**
     * Listener calls in the order they arrive, written as page and an index, or play and a path.
     */
    private final List<String> calls = new ArrayList<>();

    private static void swipe(GalleryView gallery, float fromX, float toX) {
        // Only x differs between the down and the up, and a down and up at the same x is used
        // below as a tap.
        gallery.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        gallery.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void pagesThroughSavedImagesAndVideos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "gallery");
        folder.mkdirs();
        // Makes this folder the working folder, so the relative page paths below point into it.
        PlaylistStore.getThumbnailCache(context).handleFolderResult(context, 54959, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        File day = new File(folder, "images/20240601");
        day.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(day, "ch1_a.png"))) {
            // A real 32x18 PNG, so page 0 can decode. No file is written for missing.png.
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        GalleryView gallery = new GalleryView(context, null);
        gallery.layout(0, 0, 400, 200);
        gallery.setOnGalleryViewListener(new GalleryView.GalleryListener(null) {
            @Override public void onPlayClicked(GalleryView.GalleryPage page) { calls.add("play " + page.imagePath); }
            @Override public void onPageSelected(int index) { calls.add("page " + index); }
        });
        String[] paths = {"images/20240601/ch1_a.png", "images/20240601/missing.png", "images/20240601/ch2_b.mp4"};
        for (String path : paths) {
            GalleryView.GalleryPage page = gallery.addPage();
            page.imagePath = path;
            page.isVideo = path.endsWith(".mp4");
        }
        gallery.setPageIndex(0, true);
        // Pages 0 and 1 load on the worker thread; the missing file is reported as failed.
        GalleryView.GalleryPage missing = gallery.getPage(1);
        // Polls up to 200 times at 10 ms, about two seconds, for the worker thread's result.
        for (int i = 0; i < 200 && !missing.isLoadFailed(); i++) Thread.sleep(10);
        assertTrue(missing.isLoadFailed());
        assertFalse(gallery.getPage(0).isLoadFailed());

        swipe(gallery, 300, 100);   // leftward: next page
        swipe(gallery, 300, 100);
        // A leftward swipe on page 2 adds no call, because there is no page 3.
        swipe(gallery, 300, 100);   // no page after the last
        swipe(gallery, 200, 200);   // a tap on the video page
        swipe(gallery, 100, 300);   // rightward: previous page
        // The trace runs as follows. page 0 comes from setPageIndex, and page 1 and page 2 come
        // from the first two swipes. The third swipe adds nothing, the tap plays the video, and
        // the rightward swipe goes back to page 1.
        assertEquals("[page 0, page 1, page 2, play images/20240601/ch2_b.mp4, page 1]", calls.toString());

        // Removing current page 1 leaves two pages, and the page that followed it becomes current.
        assertEquals(paths[1], gallery.removeCurrentPage().imagePath);
        assertEquals(2, gallery.getTotalPageCount());
        assertEquals(paths[2], gallery.getCurrentPage().imagePath);
    }
}
