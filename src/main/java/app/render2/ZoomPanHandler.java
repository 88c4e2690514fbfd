/*
 * Shows one focused channel sprite that can be pinch-zoomed between 1x and 6x and panned with
 * momentum. handleGesture sends each touch event either to pinch tracking, which scales the sprite
 * around the midpoint of the fingers, or to single-finger tracking, which smooths velocities and
 * locks them to an axis. update() applies those velocities with decaying momentum, sizes the
 * sprite from the cell size and zoomScale, and clamps it against the insets from prepareLayout.
 * reset must run first, because it picks focusedItem from the view's current index. A fast
 * horizontal swipe that ends a gesture is reported as a page change.
 */
package app.render2;

import android.util.Log;
import android.view.MotionEvent;

import app.render.SpriteState;
import app.ui.LogConfig;

public class ZoomPanHandler extends RenderModule {

    private float deltaX = 0f;
    private float deltaY = 0f;
    private float scrollVelX = 0f;
    private float scrollVelY = 0f;
    /**
     * Current magnification, kept within [1, 6] by applyZoomAt. Only reset with all set to true
     * returns it to 1.
     */
    private float zoomScale = 1f;
    private float lastPinchDist = 0f;
    /**
     * Product of the clamped ratios in the current pinch, handed to onZoomSettled on release.
     * Unlike zoomScale, it has no [1, 6] limit.
     */
    private float pinchScale = 1f;
    private float lastTouchX = 0f;
    private float lastTouchY = 0f;
    /**
     * Velocity multiplier that drops by 0.003 per frame after the finger lifts and returns to 1 on
     * touch down.
     */
    private float momentum = 1f;
    private float topInset = 0f;
    private float bottomInset = 0f;
    private int axisLock = 0; // 0=none, 1=horizontal, 2=vertical, 3=diagonal
    private boolean twoFingerActive = false;
    private boolean settling = false;
    private boolean touching = false;
    /**
     * True when the current pinch began at exactly 1x.
     */
    private boolean snapPending = false;

    private SpriteState focusedItem = null;

    private void trackMotion(MotionEvent event) {
        float mx = event.getX();
        float my = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                axisLock = 0;
                lastTouchX = mx;
                lastTouchY = my;
                scrollVelX = 0f;
                scrollVelY = 0f;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A release only clears touching; the velocities remain, so update() continues
                // with momentum.
                touching = false;
                return;
        }

        float dx = mx - lastTouchX;
        float dy = my - lastTouchY;
        scrollVelX = 0.33f * (scrollVelX + dx + dx);
        scrollVelY = 0.33f * (scrollVelY + dy + dy);
        deltaX = 0.33f * (deltaX + dx + dx);
        deltaY = 0.33f * (deltaY + dy + dy);

        updateAxisLock();
        lastTouchX = mx;
        lastTouchY = my;
    }

    /**
     * A pinch that started unzoomed and closed below 0.7 overall calls onGestureEnd.
     */
    private void onZoomSettled(float settledScale) {
        if (view == null) return;

        if (snapPending && settledScale < 0.7f) {
            view.onGestureEnd();
        }
    }

    private void handlePinch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL ||
            event.getAction() == MotionEvent.ACTION_OUTSIDE ||
            event.getAction() == MotionEvent.ACTION_UP) {

            twoFingerActive = false;
            touching = false;
            onZoomSettled(pinchScale);
            lastPinchDist = 0f;
            pinchScale = 1f;
            return;
        }

        if (event.getPointerCount() < 2) {
            lastPinchDist = 0f;
            return;
        }

        float fx0 = event.getX(0);
        float fy0 = event.getY(0);
        float fx1 = event.getX(1);
        float fy1 = event.getY(1);
        float sx = fx0 - fx1;
        float sy = fy0 - fy1;
        float dist = (float) Math.sqrt(sx * sx + sy * sy) * 0.1f;

        // The focus is the midpoint of the fingers, and each event's ratio is clamped to [0.1, 2].
        // For example, distances 30 then 36 give 1.2, so a zoom of 2 becomes 2.4 around that
        // point.
        if (lastPinchDist != 0f) {
            float focusX = fx1 + 0.5f * sx;
            float focusY = fy1 + 0.5f * sy;
            float ratio = dist / lastPinchDist;
            if (ratio > 2f) ratio = 2f;
            if (ratio < 0.1f) ratio = 0.1f;
            pinchScale *= ratio;
            applyZoomAt(focusX, focusY, zoomScale * ratio);
        } else {
            snapPending = zoomScale == 1f;
        }
        lastPinchDist = dist;
    }

    /**
     * Returns true only for a single-finger up, cancel or outside event, not for the end of a
     * pinch.
     */
    private boolean handleGesture(MotionEvent event) {
        boolean ended = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            deltaX = 0f;
            deltaY = 0f;
            settling = false;
            momentum = 1f;
            touching = true;
        }

        if (event.getPointerCount() > 1) {
            twoFingerActive = true;
            scrollVelX = 0f;
            scrollVelY = 0f;
        }

        if (twoFingerActive) {
            handlePinch(event);
        } else {
            trackMotion(event);
            if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                event.getAction() == MotionEvent.ACTION_UP) {
                touching = false;
                ended = true;
            }
        }
        return ended;
    }

    /**
     * Scales the sprite's offset from the focus by newScale / zoomScale, so the point under the
     * fingers stays put. For example, focus 500 and endX 600 going from 1x to 2x gives endX 700.
     */
    private void applyZoomAt(float focusX, float focusY, float newScale) {
        if (focusedItem == null) return;
        if (newScale < 1f) newScale = 1f;
        if (newScale > 6f) newScale = 6f;

        float dx = focusedItem.endX - focusX;
        float dy = focusedItem.endY - focusY;
        float ratio = newScale / zoomScale;
        focusedItem.endX = focusX + ratio * dx;
        focusedItem.endY = focusY + ratio * dy;
        zoomScale = newScale;
    }

    /**
     * Until the smoothed motion reaches 10 px on either axis, both velocities are zeroed. After
     * that, the lock is horizontal when |dx| > 2|dy|, vertical in the reverse case, and diagonal
     * otherwise. A horizontal or vertical lock zeroes the other axis, and switches to diagonal if
     * that axis becomes dominant. Diagonal then lasts until the next touch down.
     */
    private void updateAxisLock() {
        float absDx = deltaX < 0f ? -deltaX : deltaX;
        float absDy = deltaY < 0f ? -deltaY : deltaY;

        if (axisLock == 0) {
            if (absDx < 10f && absDy < 10f) {
                scrollVelX = 0f;
                scrollVelY = 0f;
                return;
            }
            if (absDx > absDy * 2f) {
                axisLock = 1;
            } else if (absDy > absDx * 2f) {
                axisLock = 2;
            } else {
                axisLock = 3;
            }
        }

        if (axisLock == 1) {
            if (absDx < 10f && absDy < 10f) {
                scrollVelY = 0f;
            } else if (absDy > absDx * 2f) {
                axisLock = 3;
            } else {
                scrollVelY = 0f;
            }
        } else if (axisLock == 2) {
            if (absDx < 10f && absDy < 10f) {
                scrollVelX = 0f;
            } else if (absDx > absDy * 2f) {
                axisLock = 3;
            } else {
                scrollVelX = 0f;
            }
        }
    }

    /**
     * When the scaled sprite is narrower than the view, the horizontal value is pinned to half the
     * free width. When it is wider, the value stays in [freeWidth, 0]; for example, width 1080 at
     * 2x gives [-1080, 0]. Vertically, topLimit bounds it from above and freeHeight from below.
     * Each correction zeroes that axis's velocity.
     */
    private void clampToBounds() {
        if (focusedItem == null) return;

        float scaledWidth = cellWidth * zoomScale;
        float scaledHeight = cellHeight * zoomScale;
        float padding = gapRatio * scaledHeight;

        float topLimit = topInset + padding;
        float freeWidth = width - scaledWidth;
        float freeHeight = height - scaledHeight - padding - bottomInset;
        float centerX = focusedItem.endX - 0.5f * scaledWidth;
        float centerY = focusedItem.endY - 0.5f * scaledHeight;
        float leftLimit = 0f;

        if (freeWidth > 0f) {
            leftLimit = 0.5f * freeWidth;
            freeWidth = leftLimit;
        }

        if (centerX > leftLimit) {
            focusedItem.endX += leftLimit - centerX;
            scrollVelX = 0f;
        }
        if (centerX < leftLimit && centerX < freeWidth) {
            focusedItem.endX += freeWidth - centerX;
            scrollVelX = 0f;
        }
        if (centerY > topLimit) {
            focusedItem.endY += topLimit - centerY;
            scrollVelY = 0f;
        }
        if (centerY < topLimit && centerY < freeHeight) {
            focusedItem.endY += freeHeight - centerY;
            scrollVelY = 0f;
        }

        // settling, which blocks page changes in onTouchMove, is set only when both velocities
        // survive the clamp.
        if (scrollVelX != 0f && scrollVelY != 0f) {
            settling = true;
        }
    }

    /**
     * True when the sprite's left edge is no more than 1 px off-screen.
     */
    private boolean canScrollLeft() {
        return focusedItem != null && focusedItem.getLeft() > -1f;
    }

    private boolean canScrollRight() {
        return focusedItem != null && focusedItem.getRight() < width + 1f;
    }

    /**
     * Fits cells either to the width or to the height. Example in portrait, 1080x1920 with
     * gapRatio 0.1: the landscape fit of 3072 exceeds the width, so cellWidth is 1080. portrait is
     * 668.25 and cellHeight is 607.5.
     */
    public boolean prepareLayout() {
        if (width < 1f || height < 1f) {
            if (LogConfig.verbose) Log.w("3R_RenderModule", "Invalid screen size: " + width + ", " + height);
            return false;
        }

        float padding = gapRatio + 1f;
        float landscape = (16f / 9f) * height * (1f - gapRatio);
        float portrait = 0.5625f * width;
        portrait = portrait + gapRatio * portrait;

        // The view's scale type matters only in landscape; portrait always takes the default
        // branch.
        int mode = width > height ? view.getScaleType() : -1;
        switch (mode) {
            case 1:
                cellWidth = width;
                break;
            case 2:
                cellWidth = landscape;
                portrait = height;
                break;
            case 3:
                portrait = height;
                cellWidth = width;
                break;
            default:
                if (landscape > width) {
                    cellWidth = width;
                } else {
                    cellWidth = landscape;
                    portrait = height;
                }
                break;
        }

        // Dividing by 1 + gapRatio leaves room for the gap. The leftover height is split with one
        // third above and two thirds below.
        cellHeight = portrait / padding;
        float slack = height - portrait;
        topInset = 0.33f * slack;
        bottomInset = slack - topInset;
        return true;
    }

    @Override
    public void onTap(MotionEvent event) {
        if (locked) return;
        if (view == null) return;

        // Taps always go to the current channel, wherever they land.
        SpriteState item = view.getChannelAt(view.currentIndex);
        if (item != null && item.index < view.getChannelCount()) {
            view.notifyChannelTouch(event, item);
        }
    }

    @Override
    public void onDown(MotionEvent event, boolean activity) {
        if (locked) return;

        touchX = event.getX();
        touchY = event.getY();

        // There is no floating channel in this mode; an active down only clears those fields.
        if (activity) {
            floatingActive = false;
            floatingIndex = -1;
        }
    }

    @Override
    public void onScrollStart(float x, float y) {
        if (locked) return;
        if (view == null) return;

        touchX = x;
        touchY = y;

        if (view.currentIndex > -1) {
            floatingActive = false;
            floatingIndex = -1;
        }
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (locked) return;
        if (view == null) return;

        if (handleGesture(event)) {
            float ax = deltaX < 0f ? -deltaX : deltaX;
            float ay = deltaY < 0f ? -deltaY : deltaY;
            // A page change needs a single-finger release with a smoothed dx over 30 px and more
            // than twice dy, and no settling. A rightward swipe asks for the previous page only if
            // the left edge is visible.
            if (ax > 30f && ax > ay * 2f && view.renderListener != null && !settling) {
                if (deltaX > 0f && canScrollLeft()) {
                    view.renderListener.onPageChanged(false);
                } else if (deltaX < 0f && canScrollRight()) {
                    view.renderListener.onPageChanged(true);
                }
            }
        }
    }

    @Override
    public void onPress(MotionEvent event) {
        if (locked) return;

        // Any press stops momentum.
        scrollVelX = 0f;
        scrollVelY = 0f;
    }

    @Override
    public boolean isScrolling() {
        if (scrollVelX != 0f || scrollVelY != 0f) return true;
        return super.isScrolling();
    }

    @Override
    public void reset(boolean animate, boolean all) {
        if (view == null) return;
        if (!prepareLayout()) return;
        if (all) zoomScale = 1f;

        for (int i = 0; i < 50; i++) {
            SpriteState item = view.getChannelAt(i);
            resetSprite(item, -1f);
            animateSprite(item, animate);
        }

        // The focused sprite is placed at cell (0, 0), offset down by topInset.
        focusedItem = view.getChannelAt(view.currentIndex);
        if (focusedItem == null) return;
        placeSprite(focusedItem, 0, 0, 1f, 0f, topInset);
    }

    @Override
    public void update() {
        if (focusedItem == null) return;
        if (view == null) return;

        long now = System.currentTimeMillis();

        if (scrollVelX != 0f || scrollVelY != 0f) {
            scrollVelX *= momentum;
            scrollVelY *= momentum;

            focusedItem.endX += scrollVelX;
            focusedItem.endY += scrollVelY;

            if (!touching) {
                momentum -= 0.003f;
                if (momentum < 0f) momentum = 0f;
            }

            // Each axis stops on its own once it falls under 1 px per frame.
            if (-1f < scrollVelX && scrollVelX < 1f) scrollVelX = 0f;
            if (-1f < scrollVelY && scrollVelY < 1f) scrollVelY = 0f;
        }

        // The size is recomputed every frame so zoom changes take effect, and clamping then uses
        // this new size.
        focusedItem.endWidth = cellWidth * zoomScale;
        focusedItem.endHeight = cellHeight * zoomScale;
        clampToBounds();

        for (int i = 0; i < 50; i++) {
            SpriteState item = view.getChannelAt(i);
            if (item == null) continue;
            item.update(now, 0f, 0f, 1f);
        }
    }
}
