/*
 * Touch handling and drawing share the page list, the current index and a drag offset.
 * onTouchEvent moves dragOffset and turns pages through setPageIndex. onDraw paints the current
 * page shifted by that offset, plus the neighbour sliding into view. setPageIndex and onResume
 * call loadAround, which starts one HandlerThread on first use and posts a task that fills each
 * page's bitmap and loaded flag, then asks for a redraw. Pages added with addPage get no picture
 * until setPageIndex or onResume runs, and onDetachedFromWindow quits the thread.
 */
package com.lanvolio.unixbased.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanvolio.dvrsecuritysolutions2.R;

import java.util.ArrayList;
import java.util.List;

import activity.StorageHelper;
import app.core.DeviceDatabase2;
import app.core.PlaylistStore;

/**
 * Full-screen pager over saved images and videos. Each page shows its picture fitted to the view
 * (a video shows its stored thumbnail under a play icon); a horizontal drag past a quarter of the
 * width turns the page and a tap on a video page asks to play it. Pictures are loaded on a worker
 * thread for the current page and its neighbours.
 */
public class GalleryView extends View {
    /**
     * When the list is empty, pageIndex is 0 and getPage returns null, so drawing and touch
     * handling do nothing.
     */
    private final ArrayList<GalleryPage> pages = new ArrayList<>();
    private int pageIndex = 0;
    private GalleryListener listener = null;
    private boolean paused = false;
    /**
     * dragOffset is the finger's horizontal travel since this point, positive to the right. It is
     * also the x at which the current page is drawn.
     */
    private float downX = 0f;
    private float dragOffset = 0f;
    /**
     * A release that moved less than this many pixels counts as a tap.
     */
    private final int touchSlop;
    /**
     * The thread and its handler are created together in loadAround and cleared together on
     * detach.
     */
    private HandlerThread loaderThread = null;
    private Handler loader = null;
    private final Bitmap playIcon;
    private final Bitmap brokenIcon;
    /**
     * Reused by every drawCentered call, which runs only from onDraw.
     */
    private final RectF rect = new RectF();

    public static class GalleryPage {
        public boolean isVideo = false;
        public String imagePath = null;
        public long timestamp = 0L;
        private Bitmap bitmap = null;
        /**
         * The loader thread writes bitmap before setting this volatile flag. Once the UI thread
         * reads loaded as true, it therefore sees the finished bitmap.
         */
        private volatile boolean loaded = false;

        /** True once loading has finished without a picture. */
        public boolean isLoadFailed() {
            // A page still loading has loaded false, so it is not counted as failed. It simply
            // draws nothing.
            return loaded && bitmap == null;
        }
    }

    public abstract static class GalleryListener {
        public Activity owner;

        public GalleryListener(Activity owner) {
            this.owner = owner;
        }

        public void onPlayClicked(GalleryPage page) { }

        public void onPageSelected(int index) { }
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_play);
        brokenIcon = BitmapFactory.decodeResource(getResources(), R.drawable.broken_image);
    }

    public void setOnGalleryViewListener(GalleryListener listener) {
        this.listener = listener;
    }

    /** Appends an empty page; the caller fills in its fields. */
    public GalleryPage addPage() {
        GalleryPage page = new GalleryPage();
        pages.add(page);
        return page;
    }

    public GalleryPage getPage(int index) {
        // Any index outside the list, including -1 and size, gives null. loadAround and onDraw
        // rely on this at the first and last page.
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public GalleryPage getCurrentPage() {
        return getPage(pageIndex);
    }

    public int getTotalPageCount() {
        return pages.size();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Shows the page at index, clamped to the pages there are; notify reports it to the listener. */
    public void setPageIndex(int index, boolean notify) {
        if (pages.isEmpty()) return;
        // With 5 pages, an index of 7 becomes 4 and an index of -2 becomes 0.
        pageIndex = Math.max(0, Math.min(index, pages.size() - 1));
        dragOffset = 0f;
        loadAround();
        invalidate();
        if (notify && listener != null) listener.onPageSelected(pageIndex);
    }

    /** Removes the current page and shows the one that takes its place. */
    public GalleryPage removeCurrentPage() {
        GalleryPage page = getCurrentPage();
        if (page == null) return null;
        pages.remove(pageIndex);
        page.bitmap = null;
        if (pages.isEmpty()) {
            pageIndex = 0;
            invalidate();
        } else {
            // pageIndex now points at the page that followed the removed one. If the last page was
            // removed, setPageIndex clamps the index back: removing index 4 of 5 shows index 3.
            setPageIndex(pageIndex, true);
        }
        return page;
    }

    public void onPause() {
        paused = true;
        // The pictures are dropped while paused and loaded again on resume.
        for (GalleryPage page : pages) {
            page.bitmap = null;
            // Clearing loaded makes the next loadAround queue these pages again.
            page.loaded = false;
        }
    }

    public void onResume() {
        paused = false;
        loadAround();
        invalidate();
    }

    /** Queues the pictures of the current page and its neighbours that are not loaded yet. */
    private void loadAround() {
        if (paused) return;
        final List<GalleryPage> wanted = new ArrayList<>();
        // Covers pageIndex - 1 to pageIndex + 1. getPage returns null past either end, so the
        // first page queues only itself and the next page.
        for (int i = pageIndex - 1; i <= pageIndex + 1; i++) {
            GalleryPage page = getPage(i);
            if (page != null && !page.loaded) wanted.add(page);
        }
        // Returning here means no thread is started when every nearby page is already loaded.
        if (wanted.isEmpty()) return;
        if (loader == null) {
            loaderThread = new HandlerThread("gallery_loader");
            loaderThread.start();
            loader = new Handler(loaderThread.getLooper());
        }
        final Context context = getContext();
        // The size is read on the UI thread before posting. Before layout, width and height are 0,
        // so the decode bounds fall back to 480 by 270.
        final int maxWidth = Math.max(getWidth(), 480);
        final int maxHeight = Math.max(getHeight(), 270);
        loader.post(new GalleryItemList() {
            {
                // The instance initializer stores the wanted list in value, and run reads it from
                // there on the loader thread.
                value = wanted;
            }

            @Override
            public void run() {
                for (GalleryPage page : value) {
                    // Pages already loaded by an earlier queued task are skipped. A page without a
                    // path stays unloaded, so a later loadAround tries it again.
                    if (page.loaded || page.imagePath == null) continue;
                    if (page.isVideo) {
                        page.bitmap = DeviceDatabase2.getThumbnail(page.imagePath);
                    } else {
                        StorageHelper storage = PlaylistStore.getThumbnailCache(context);
                        page.bitmap = storage.loadScaledBitmap(context, page.imagePath, maxWidth, maxHeight, 17921);
                    }
                    // Set after bitmap, so a null result from either loader makes isLoadFailed
                    // report the page as failed.
                    page.loaded = true;
                }
                // One redraw is posted from the worker thread for the whole batch.
                postInvalidate();
            }
        });
    }

    private void drawCentered(Canvas canvas, Bitmap bitmap, float left, float maxWidth, float maxHeight) {
        if (bitmap == null) return;
        // The picture is fitted inside the bounds, scaling up or down. A 1920 by 1080 picture in a
        // 1080 by 1920 view gets min(0.5625, 1.78) = 0.5625, so it is drawn 1080 by 607.5 at top
        // 656.25.
        float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        rect.set(left + (maxWidth - w) / 2f, (maxHeight - h) / 2f, left + (maxWidth + w) / 2f, (maxHeight + h) / 2f);
        canvas.drawBitmap(bitmap, null, rect, null);
    }

    private void drawPage(Canvas canvas, GalleryPage page, float left) {
        if (page == null) return;
        float w = getWidth();
        float h = getHeight();
        if (page.isLoadFailed()) {
            // The width bound is the icon's own width, so the scale stays at most 1 and the icon
            // is never enlarged.
            drawCentered(canvas, brokenIcon, left, Math.min(w, brokenIcon.getWidth()), h);
        } else {
            drawCentered(canvas, page.bitmap, left, w, h);
        }
        // The play icon is drawn at its natural size, centred over the page's picture.
        if (page.isVideo && playIcon != null) {
            canvas.drawBitmap(playIcon, left + (w - playIcon.getWidth()) / 2f, (h - playIcon.getHeight()) / 2f, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (paused) return;
        // Neighbours are drawn one view width away. Dragging right by 300 in a 1080-wide view puts
        // the current page at x 300 and the previous page at x -780, so the two pages meet.
        drawPage(canvas, getPage(pageIndex), dragOffset);
        if (dragOffset > 0f) drawPage(canvas, getPage(pageIndex - 1), dragOffset - getWidth());
        if (dragOffset < 0f) drawPage(canvas, getPage(pageIndex + 1), dragOffset + getWidth());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed when there is nothing to page through.
        if (pages.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragOffset = 0f;
                break;
            case MotionEvent.ACTION_MOVE:
                dragOffset = event.getX() - downX;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                dragOffset = event.getX() - downX;
                GalleryPage page = getCurrentPage();
                // With a width of 1080, a release more than 270 pixels from the down point turns
                // the page. A turn past the first or last page falls through, and the page springs
                // back.
                if (Math.abs(dragOffset) > getWidth() / 4f) {
                    // A leftward drag shows the next page.
                    int next = pageIndex + (dragOffset < 0f ? 1 : -1);
                    if (next >= 0 && next < pages.size()) {
                        // setPageIndex has already reset the offset and asked for a redraw.
                        setPageIndex(next, true);
                        break;
                    }
                } else if (Math.abs(dragOffset) < touchSlop && page != null && page.isVideo && listener != null) {
                    // A tap is a release within touchSlop of the down point, on a video page, with
                    // a listener set.
                    listener.onPlayClicked(page);
                }
                dragOffset = 0f;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0f;
                invalidate();
                break;
        }
        // Returning true for ACTION_DOWN keeps the view receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing both fields lets a later loadAround start a new thread if the view is attached
        // again.
        if (loaderThread != null) {
            loaderThread.quit();
            loaderThread = null;
            loader = null;
        }
    }
}
