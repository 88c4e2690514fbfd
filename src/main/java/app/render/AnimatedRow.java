/*
 * Holds a row rectangle (left, top, right, height) with a title and ThumbData tiles, and moves it
 * linearly from start to end values. An animation runs when duration is non-negative and startTime
 * is negative, with update(now) called each frame until the row snaps to its end values. drag()
 * moves only top, and applyTo() copies the rectangle into a RectF.
 */
package app.render;

import android.graphics.RectF;

import java.util.ArrayList;

import app.ui.DisplayGlobals;

/**
 * Animated row of thumbnails with a title
 */
public class AnimatedRow {
    public static final int largeSize = (int) DisplayGlobals.dpToPx(25f);
    public static final int smallSize = (int) DisplayGlobals.dpToPx(16f);
    /**
     * Inset that centres a small square inside a large one; if the sizes come out as 50 and 32 px
     * it is 9, and an odd difference is truncated.
     */
    public static final int offset = (largeSize - smallSize) / 2;
    public final ArrayList<ThumbData> thumbs = new ArrayList<>();

    public String title = null;
    public float left = 0f, top = 0f, right = 0f, height = 0f;
    public float startLeft = 0f, startTop = 0f, startRight = 0f, startHeight = 0f;
    public float endLeft = 0f, endTop = 0f, endRight = 0f, endHeight = 0f;
    public float maxTop = 0f, minTop = 0f;

    /**
     * A negative duration means no animation, so update() shows the end values; a negative
     * startTime makes the next update() record the clock and show the start values.
     */
    public long duration = -1L, startTime = 0L;

    public AnimatedRow() {
    }

    private void interpolate(float factor) {
        this.left = startLeft + (endLeft - startLeft) * factor;
        this.top = startTop + (endTop - startTop) * factor;
        this.right = startRight + (endRight - startRight) * factor;
        this.height = startHeight + (endHeight - startHeight) * factor;
    }

    /**
     * offsetY is added to top as a vertical shift. The passed rect is filled and returned.
     */
    public RectF applyTo(RectF rect, float offsetY) {
        rect.top = this.top + offsetY;
        rect.left = this.left;
        rect.right = this.right;
        rect.bottom = rect.top + this.height;
        return rect;
    }

    public void update(long now) {
        if (duration < 0L) {
            this.left = endLeft;
            this.top = endTop;
            this.right = endRight;
            this.height = endHeight;

        } else if (startTime < 0L) {
            this.startTime = now;

            this.left = startLeft;
            this.top = startTop;
            this.right = startRight;
            this.height = startHeight;
        } else {
            long total = now - startTime;

            // Once elapsed time passes duration, duration becomes -1 and the recursive call takes
            // the first branch, snapping to the end values. With startTime 1000, duration 200 and
            // now 1100 the factor is 0.5.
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
            // With startTop 100, maxTop 300 and factor 0.25, top becomes 150; a factor of zero or
            // below heads toward minTop instead.
            this.top = startTop + (maxTop - startTop) * factor;

        } else {
            if (factor < -1f) {
                factor = -1f;
            }
            this.top = startTop + (minTop - startTop) * -factor;
        }
    }
}
