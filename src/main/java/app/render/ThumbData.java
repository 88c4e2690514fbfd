/*
 * A thumbnail tile that animates its rectangle over time, follows drag gestures, and loads its
 * bitmap on demand from a thumbnail cache, an image file or a video frame. An animation runs when
 * duration is non-negative and startTime is negative, with update(now) called each frame.
 * drag(factor) instead blends from the start values toward the drag or pull targets.
 * loadThumbnail() fills bitmap or sets failed, and recycleBitmap() frees the bitmap so a later
 * load runs again.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import activity.StorageHelper;

import app.core.DeviceDatabase2;
import app.core.PlaylistStore;
import app.ui.BitmapUtils;
import app.ui.LogConfig;

import androidx.documentfile.provider.DocumentFile;

/**
 * Animated thumbnail tile whose bitmap is loaded lazily from a file
 */
public class ThumbData {
    public Bitmap bitmap = null;
    /**
     * A non-null label makes loadThumbnail() treat filePath as a video and grab a frame; null
     * makes it decode the file as an image.
     */
    public String durationLabel = null;
    public String filePath = null;
    /**
     * Set by every failing load path; loadThumbnail() itself never reads it.
     */
    public boolean failed = false;
    public boolean selected = false;

    public float left = 0f, top = 0f, width = 0f, height = 0f;
    public float startLeft = 0f, startTop = 0f, startWidth = 0f, startHeight = 0f;
    public float endLeft = 0f, endTop = 0f, endWidth = 0f, endHeight = 0f;
    public float dragLeft = 0f, dragTop = 0f, dragWidth = 0f, dragHeight = 0f;
    public float pullLeft = 0f, pullTop = 0f, pullWidth = 0f, pullHeight = 0f;

    /**
     * A negative duration shows the end values; a negative startTime makes the next update()
     * record the clock and show the start values.
     */
    public long duration = -1L, startTime = 0L;

    public ThumbData() {
    }

    private void interpolate(float factor) {
        left = startLeft + (endLeft - startLeft) * factor;
        top = startTop + (endTop - startTop) * factor;
        width = startWidth + (endWidth - startWidth) * factor;
        height = startHeight + (endHeight - startHeight) * factor;
    }

    public float getBottom() {
        return top + height;
    }

    public boolean hasBitmap() {
        return (bitmap != null && !bitmap.isRecycled());
    }

    public float getLeft() {
        return left;
    }

    /**
     * This does nothing if a live bitmap exists or filePath is null. Sources are tried in order:
     * the DeviceDatabase2 thumbnail, then a file decode when durationLabel is null, otherwise a
     * video frame. A new result is saved to DeviceDatabase2 so the next call finds it first.
     */
    public void loadThumbnail(Context context) {
        if (!hasBitmap()) {
            if (filePath != null) {
                // A cached thumbnail is used as is and not saved again.
                Bitmap bmp = DeviceDatabase2.getThumbnail(filePath);

                if (bmp != null) {
                    bitmap = bmp;
                    return;
                }

                StorageHelper helper = PlaylistStore.getThumbnailCache(context);

                if (durationLabel == null) {
                    bmp = helper.loadScaledBitmap(context, filePath, 480, 270, 17923);

                    if (bmp == null) {
                        if (LogConfig.verbose)
                            Log.w("3R_ThumbData", "Failed to load thumbnail from file: " + filePath);

                        failed = true;
                        return;
                    }
                } else {
                    try {
                        DocumentFile file = helper.findFile(filePath);

                        // check if file ref is not valid
                        if (file == null) {
                            throw new Exception("No document file");
                        }

                        // Open the file directly with mediaMetaDataRetriever
                        MediaMetadataRetriever med = new MediaMetadataRetriever();
                        try {
                            // The retriever is released in the finally block even when
                            // setDataSource or the frame grab throws.
                            med.setDataSource(context, file.getUri());

                            // Grab a frame at one second
                            bmp = med.getFrameAtTime(1000000L);
                        } finally {
                            med.release();
                        }

                        if (bmp == null) {
                            if (LogConfig.verbose)
                                Log.w("3R_ThumbData", "Failed to load thumbnail from file: " + filePath);

                            failed = true;
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                        return;
                    }
                    // The video frame is scaled here with the same 480, 270 arguments that the
                    // image path passes to loadScaledBitmap.
                    bmp = BitmapUtils.scaleBitmap(bmp, 480, 270, 17923);

                    if (bmp == null) {
                        if (LogConfig.verbose)
                            Log.w("3R_ThumbData", "Failed to scale thumbnail");
                        failed = true;
                        return;
                    }
                }

                DeviceDatabase2.saveThumbnail(filePath, bmp);
                bitmap = bmp;
            }
        }
    }

    /**
     * The rect is inset by 1 on every side, so bottom = top + height − 1 after the shift. offsetY
     * is added to top.
     */
    public void applyTo(RectF rect, float offsetY) {
        rect.left = left + 1f;
        // Example: left 10 and width 100 give 11 to 109, a 1-pixel inset on each side.
        rect.right = left + width - 1f;
        rect.top = top + 1f + offsetY;
        rect.bottom = rect.top + height - 2f;
    }

    public void recycleBitmap() {
        if (bitmap != null) {
            // Clearing the reference makes hasBitmap() false, so the next loadThumbnail() loads
            // again.
            bitmap.recycle();
            bitmap = null;
        }
    }

    public float getRight() {
        return left + width;
    }

    public float getTop() {
        return top;
    }

    public void update(long now) {
        if (duration < 0L) {
            left = endLeft;
            top = endTop;
            width = endWidth;
            height = endHeight;
        } else if (startTime < 0L) {
            startTime = now;
            left = startLeft;
            top = startTop;
            width = startWidth;
            height = startHeight;
        } else {
            long total = now - startTime;

            // Past the end, duration becomes -1 and the recursive call takes the first branch,
            // snapping to the end values. With startTime 1000, duration 200 and now 1150 the
            // factor is 0.75.
            if (duration < total) {
                duration = -1L;
                update(now);
            } else {
                interpolate((float) total / (float) duration);
            }
        }
    }

    public void drag(float factor) {
        if (factor > 0f) {
            if (factor > 1f) {
                factor = 1f;
            }
            // With startLeft 0, dragLeft 40 and factor 0.5, left becomes 20; factors above 1 are
            // clamped, so the tile never passes its drag targets.
            left = startLeft + (dragLeft - startLeft) * factor;
            top = startTop + (dragTop - startTop) * factor;
            width = startWidth + (dragWidth - startWidth) * factor;
            height = startHeight + (dragHeight - startHeight) * factor;
        } else {
            if (factor < -1f) {
                factor = -1f;
            }
            // Zero or negative factors blend toward the pull targets by their magnitude, clamped
            // at -1; factor 0 gives the start values exactly.
            left = startLeft + (pullLeft - startLeft) * -factor;
            top = startTop + (pullTop - startTop) * -factor;
            width = startWidth + (pullWidth - startWidth) * -factor;
            height = startHeight + (pullHeight - startHeight) * -factor;
        }
    }
}
