/*
 * Drives a scrollable grid over the first 50 channel slots: touch callbacks feed drag, pinch and
 * long-press selection, and update() applies the resulting motion once per frame. Single-finger
 * moves are smoothed into flingVelocity, which update() decays and adds to scrollOffset and to
 * every sprite's endY. When the fling stops, snapToNearestRow sets a target that update()
 * approaches in bounded steps. A finished pinch can change the column count through adjustColumns
 * and reset, and a lifted channel follows the finger, swapping with the cell under it. clampScroll
 * runs after each frame's motion to keep the grid within its scroll range.
 */
package app.render2;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.unixbased.view.RenderListener;

import app.render.SpriteState;
import app.ui.DisplayGlobals;
import app.ui.LogConfig;

public class GridPanHandler extends RenderModule {

    /**
     * Largest per-frame snap step: 20 dp converted to pixels once, when the class loads. A
     * remaining gap smaller than this finishes the snap in that frame.
     */
    private static final float snapThreshold = DisplayGlobals.dpToPx(20f);

    private float topBound = 0f;
    private float bottomPadding = 0f;
    /**
     * Vertical offset of the grid. Each per-frame shift adds the same amount here and to every
     * sprite's endY, so indexAt can map screen points back to cells.
     */
    private float scrollOffset = 0f;
    private float contentHeight = 0f;
    private float dragDeltaX = 0f;
    private float dragDeltaY = 0f;
    private float snapTarget = 0f;
    /**
     * Smoothed vertical finger speed in pixels per frame. While it is non-zero, update() keeps
     * flinging and isScrolling() reports true.
     */
    private float flingVelocity = 0f;
    private float edgeSpeed = 0f;
    private float lastX = 0f;
    private float lastY = 0f;
    /**
     * Multiplier applied to flingVelocity each frame. It returns to 1 on touch down and drops by
     * 0.003 per frame once the finger is up, so the fling slows faster and faster.
     */
    private float flingDecay = 1f;
    /**
     * Product of the distance ratios in the current two-finger gesture; 1 means no net pinch.
     */
    private float zoomScale = 1f;
    private float lastPinchDist = 0f;
    private boolean snapping = false;
    private boolean twoFingerActive = false;
    private boolean dragging = false;
    /**
     * Armed on touch down and cleared by the first snapToNearestRow call, so a touch sequence
     * schedules at most one snap.
     */
    private boolean pendingSnap = false;

    /**
     * Turns a finished pinch into a column change, within 1..maxCols: a scale below 0.7 adds a
     * column and one above 1.4 removes one. maxCols is 4 above 16 channels, 2 above 4 channels,
     * and 1 otherwise. For example, 10 channels, 1 column and a scale of 0.6 give 2 columns, then
     * reset re-lays out the grid.
     */
    private void adjustColumns(float pinchScale) {
        if (view == null) return;

        int count = view.getChannelCount();
        int maxCols = count > 16 ? 4 : (count > 4 ? 2 : 1);

        if (pinchScale < 0.7f && columns < maxCols) {
            columns++;
            view.applySortMode(columns);
            reset(true, true);
        } else if (pinchScale > 1.4f && columns > 1) {
            columns--;
            view.applySortMode(columns);
            reset(true, true);
        }
    }

    /**
     * Distances are scaled by 0.1, but only their ratio matters. On release, the accumulated
     * zoomScale goes to adjustColumns and the pinch state is cleared.
     */
    private void handlePinch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL ||
            event.getAction() == MotionEvent.ACTION_OUTSIDE ||
            event.getAction() == MotionEvent.ACTION_UP) {

            twoFingerActive = false;
            dragging = false;
            adjustColumns(zoomScale);
            lastPinchDist = 0f;
            zoomScale = 1f;
            return;
        }

        // With only one pointer left, the reference distance is dropped, so a new second finger
        // starts a fresh ratio instead of a jump.
        if (event.getPointerCount() < 2) {
            lastPinchDist = 0f;
            return;
        }

        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        float dist = (float) Math.sqrt(dx * dx + dy * dy) * 0.1f;

        // The first sample only records the distance. For example, 200 px then 100 px give 20 then
        // 10, a ratio of 0.5 and a zoomScale of 0.5.
        if (lastPinchDist != 0f) {
            float ratio = dist / lastPinchDist;
            zoomScale *= ratio;
        }

        lastPinchDist = dist;
    }

    /**
     * Samples the first sprite of each row (positions 0, columns, 2*columns, ... below 50),
     * skipping null or sub-pixel sprites. It picks the row whose top is closest to y = 0 and sets
     * snapTarget so that row sits one gap below the top.
     */
    private void snapToNearestRow() {
        if (!pendingSnap) return;
        pendingSnap = false;
        // pendingSnap is already consumed here, so a snap requested mid-drag is dropped rather
        // than deferred.
        if (dragging) return;
        if (columns < 1) return;
        if (view == null) return;

        int bestRow = 0;
        // Starting at the view height means a row wins only if its top lies within one screen
        // height of zero; otherwise row 0 is used.
        float bestDist = height;

        for (int pos = 0; pos < 50; pos += columns) {
            SpriteState item = view.getChannelAt(pos);
            if (item == null) continue;
            if (item.getWidth() < 1f || item.getHeight() < 1f) continue;

            float dist = item.getTop();
            if (dist < 0f) dist = -dist;
            if (bestDist > dist) {
                bestDist = dist;
                bestRow = pos / columns;
            }
        }

        // Example: cellHeight 180 and gapRatio 0.1 give a pad of 18 and a row pitch of 198. Best
        // row 3 then gives targetY = -594 + 18 = -576.
        float pad = gapRatio * cellHeight;
        float row = cellHeight + pad;
        float targetY = -(row * bestRow);
        targetY += pad;

        snapping = true;
        snapTarget = targetY;
    }

    /**
     * An index of 0 or more lifts that channel to the touch point at 1.2 scale and shrinks the
     * others to 0.8 in their cells. An index of -1 drops the floating sprite, stops edge
     * scrolling, re-lays the grid and reports the new order. sourceIndex records where the drag
     * began, and later swaps are made against it.
     */
    private void selectChannel(int index, float x, float y) {
        if (view == null) return;

        floatingActive = index > -1;
        floatingIndex = index;

        sourceIndex = index < 0 ? -1 : index;
        swapIndex = -1;

        if (floatingActive) {
            int pos = 0;
            // pos counts in row-major order, matching indexAt's row * columns + col.
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    SpriteState item = view.getChannelAt(pos);
                    if (pos == floatingIndex) {
                        view.setFloatingChannel(item);
                        placeFloating(item, x, y, 1.2f);
                    } else {
                        placeSprite(item, c, r, 0.8f, 0f, scrollOffset);
                    }
                    animateSprite(item, true);
                    pos++;
                }
            }
        } else {
            edgeSpeed = 0f;
            reset(true, false);
            view.notifyOrderChanged();
        }
    }

    /**
     * The allowed range is [bottom, topBound]. bottom stays 0 unless content plus bottomPadding is
     * taller than the view. For example, height 1000, contentHeight 1400 and bottomPadding 100
     * give bottom = -500. An overshoot shifts all sprites and scrollOffset together, stops fling
     * and edge scrolling, and then asks for a snap.
     */
    private void clampScroll() {
        if (view == null) return;

        float top = topBound;
        float bottom = 0f;
        float shift = 0f;
        boolean scrolled = false;

        if (contentHeight + bottomPadding > height) {
            bottom = height - contentHeight - bottomPadding;
        }

        if (scrollOffset > top) {
            shift = top - scrollOffset;
            flingVelocity = 0f;
            edgeSpeed = 0f;
            scrolled = true;
        }

        if (scrollOffset < bottom) {
            shift = bottom - scrollOffset;
            flingVelocity = 0f;
            edgeSpeed = 0f;
            scrolled = true;
        }

        if (shift != 0f) {
            for (int pos = 0; pos < 50; pos++) {
                SpriteState item = view.getChannelAt(pos);
                if (item != null) item.endY += shift;
            }
            scrollOffset += shift;
        }

        if (scrolled) {
            snapToNearestRow();
        }
    }

    /**
     * Moves the floating sprite to the finger. It starts edge scrolling when the finger is in the
     * top or bottom 20% of the height: a positive speed at the top moves content down.
     */
    private void moveItemTo(SpriteState item, float x, float y) {
        if (item == null || view == null) return;

        item.endX = x;
        item.endY = y;
        float fastZoneTop = height * 0.2f;
        float fastZoneBot = height * 0.8f;

        if (y < fastZoneTop) {
            edgeSpeed = edgeScrollSpeed;
        } else if (y > fastZoneBot) {
            edgeSpeed = -edgeScrollSpeed;
        } else {
            edgeSpeed = 0f;
        }

        int pos = indexAt(x, y);
        // Off the grid, on the cell already held, or past slot 50, nothing is swapped, but the
        // edge speed set above still applies.
        if (pos < 0 || pos == floatingIndex || pos >= 50) return;

        // swapChannels is first called again on the pair from the previous move, before the new
        // pair is swapped, so only one displaced channel is tracked in swapIndex.
        if (swapIndex > -1) {
            view.swapChannels(sourceIndex, swapIndex);
            swapIndex = -1;
        }

        view.swapChannels(sourceIndex, pos);
        view.currentIndex = pos;
        floatingIndex = pos;

        if (sourceIndex != pos) swapIndex = pos;

        // Re-lays the non-floating sprites at 0.8 scale. The floating position also advances the
        // column, so its cell stays empty for the dragged sprite.
        int cursor = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns && cursor < 50; c++) {
                if (cursor == floatingIndex) {
                    cursor++;
                    continue;
                }
                SpriteState target = view.getChannelAt(cursor);
                placeSprite(target, c, r, 0.8f, 0f, scrollOffset);
                animateSprite(target, true);
                cursor++;
            }
        }
    }

    /**
     * Undoes scrollOffset and adds one gap so that row bands line up with cells. Example:
     * cellWidth 360, cellHeight 200, gapRatio 0.1, scrollOffset 20, point (400, 300): adjustedY =
     * 300, col 1, row floor(300 / 220) = 1, so pos = 3 with 2 columns. It returns -1 outside the
     * grid or past the last channel.
     */
    private int indexAt(float x, float y) {
        if (view == null) return -1;

        float pad = gapRatio * cellHeight;
        float adjustedY = y - scrollOffset + pad;
        int col = (int) Math.floor(x / cellWidth);
        int row = (int) Math.floor(adjustedY / (cellHeight + pad));

        if (col < 0 || col >= columns || row < 0 || row >= rows) return -1;

        int pos = row * columns + col;
        if (pos >= view.getChannelCount()) return -1;
        return pos;
    }

    private void trackDrag(MotionEvent event) {
        float mx = event.getX();
        float my = event.getY();
        snapping = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = mx;
                lastY = my;
                flingVelocity = 0f;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A release with no fling running snaps at once; otherwise update() snaps when the
                // fling dies out.
                if (dragging && flingVelocity == 0f) {
                    dragging = false;
                    snapToNearestRow();
                }
                dragging = false;
                return;
        }

        float dx = mx - lastX;
        float dy = my - lastY;

        // Blends the previous value with twice the new delta. For example, starting from 0, a 30
        // px move gives 19.8, and steady 30 px moves settle near 29.6. On ACTION_DOWN the delta is
        // 0, so the values shrink.
        flingVelocity = 0.33f * (flingVelocity + dy + dy);
        dragDeltaX = 0.33f * (dragDeltaX + dx + dx);
        dragDeltaY = 0.33f * (dragDeltaY + dy + dy);

        lastX = mx;
        lastY = my;
    }

    /**
     * Derives the geometry from view size and column count: 16:9 cells spanning the width, a gap
     * of gapRatio * cellHeight, and a content height of rows times the row pitch. Returning false
     * makes reset do nothing.
     */
    public boolean layoutGrid() {
        if (view == null) return false;

        if (width < 1f || height < 1f) {
            if (LogConfig.verbose) Log.w("3R_RenderModule", "Invalid screen size: " + width + ", " + height);
            return false;
        }

        if (columns < 1) {
            columns = 1;
            view.applySortMode(1);
        }

        // For example, 10 channels in 4 columns give 3 rows.
        rows = (int) Math.ceil((float) view.getChannelCount() / (float) columns);
        cellWidth = width / columns;
        cellHeight = 0.5625f * cellWidth;
        float pad = gapRatio * cellHeight;
        float row = cellHeight + pad;
        topBound = pad;
        contentHeight = rows * row;

        // at least two rows per column stay visible
        float visibleHeight = 0.8f * height;
        int visibleRows = columns << 1;
        int tempRows = (int) Math.floor(visibleHeight / row);
        if (tempRows >= visibleRows) {
            visibleRows = tempRows;
        }

        // bottomPadding is the height left below the visible rows and is never negative. For
        // example, height 1000, pitch 220 and pad 20 with 3 visible rows give 1000 - 660 - 20 =
        // 320.
        bottomPadding = height - visibleRows * row - pad;
        if (bottomPadding < 0f) bottomPadding = 0f;
        return true;
    }

    @Override
    public void onTap(MotionEvent event) {
        if (locked) return;
        if (view == null) return;

        // indexAt can return -1; the touch is forwarded only when the looked-up sprite is non-null
        // and within the channel count.
        int pos = indexAt(event.getX(), event.getY());
        SpriteState item = view.getChannelAt(pos);
        if (item != null && item.index < view.getChannelCount()) {
            view.notifyChannelTouch(event, item);
        }
    }

    @Override
    public void onDown(MotionEvent event, boolean activity) {
        if (locked) return;

        touchX = event.getX();
        touchY = event.getY();

        // An active down drops any floating channel.
        if (activity) {
            selectChannel(-1, 0f, 0f);
        }
    }

    @Override
    public void onScrollStart(float x, float y) {
        if (locked) return;
        if (view == null) return;

        touchX = x;
        touchY = y;

        // Starting a scroll over a cell makes it current and lifts it as the floating channel.
        int pos = indexAt(x, y);
        if (pos > -1) {
            view.currentIndex = pos;
            selectChannel(pos, x, y);
        }
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (locked) return;

        // Touch down clears smoothing, marks dragging, arms one snap and restores full fling
        // decay.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragDeltaX = 0f;
            dragDeltaY = 0f;
            dragging = true;
            pendingSnap = true;
            flingDecay = 1f;
        }

        // Once a second pointer appears, the gesture stays in pinch mode until handlePinch sees
        // the release, and any fling is cancelled.
        if (event.getPointerCount() > 1) {
            twoFingerActive = true;
            flingVelocity = 0f;
        }

        if (twoFingerActive) {
            handlePinch(event);
        } else {
            trackDrag(event);
            if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                event.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
            }
        }
    }

    @Override
    public void onPress(MotionEvent event) {
        if (locked) return;
        if (view == null) return;

        // Any press stops a fling. A high-res channel prevents the current index from changing.
        flingVelocity = 0f;
        if (view.hasHighResChannel()) return;

        int pos = indexAt(event.getX(), event.getY());
        SpriteState item = view.getChannelAt(pos);
        if (item != null && item.index < view.getChannelCount()) {
            view.currentIndex = pos;
            view.requestRender();
        }
    }

    @Override
    public boolean isScrolling() {
        if (snapping || flingVelocity != 0f) return true;
        return super.isScrolling();
    }

    @Override
    public void reset(boolean animate, boolean all) {
        if (!layoutGrid()) return;
        if (view == null) return;

        // With no current channel, the layout is recomputed but the sprites are left untouched.
        if (view.currentIndex < 0) return;

        pendingSnap = false;
        dragging = false;

        int pos = 0;
        for (int k = 0; k < 50; k++) {
            SpriteState item = view.getChannelAt(k);
            resetSprite(item, -1f);
            animateSprite(item, animate);
        }

        // Here pad is the vertical offset passed to placeSprite. For a current row r above 0, the
        // grid is raised by (r - 1) cell heights. For example, current 7 with 2 columns is row 3,
        // giving -2 * cellHeight.
        float pad = 0f;
        int rowIndex = (int) Math.floor((float) view.currentIndex / (float) columns);
        if (rowIndex > 0) {
            pad = -cellHeight * (float) (rowIndex - 1);
        }

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                placeSprite(view.getChannelAt(pos), c, r, 1f, 0f, pad);
                pos++;
            }
            // Stops after the row that holds the last channel.
            if (pos >= view.getChannelCount()) break;
        }

        SpriteState first = view.getChannelAt(0);
        if (first != null) {
            // scrollOffset is re-derived from the first sprite's placed endY, so later shifts stay
            // in step with the sprites.
            scrollOffset = first.endY - cellHeight * 0.5f;
        }

        RenderListener listener = view.renderListener;
        if (listener != null) listener.onChannelMaskChanged(-1);
    }

    /**
     * Per frame, either a fling or a snap advances (never both), then the floating drag, edge
     * scrolling and clamping run. Finally, each sprite animates toward its end values.
     */
    @Override
    public void update() {
        if (view == null) return;

        long now = System.currentTimeMillis();

        if (flingVelocity != 0f) {
            flingVelocity *= flingDecay;
            scrollOffset += flingVelocity;

            for (int pos = 0; pos < 50; pos++) {
                SpriteState item = view.getChannelAt(pos);
                if (item != null) item.endY += flingVelocity;
            }

            if (!dragging) {
                flingDecay -= 0.003f;
                if (flingDecay < 0f) flingDecay = 0f;
            }

            // Speeds under 1 px per frame end the fling. Once the finger is up, that triggers the
            // snap.
            if (-1f < flingVelocity && flingVelocity < 1f) {
                flingVelocity = 0f;
            }

            if (flingVelocity == 0f && !dragging) {
                snapToNearestRow();
            }
        } else if (snapping) {
            float gap = snapTarget - scrollOffset;
            float pull = snapThreshold;

            // The step is limited to ±snapThreshold. When the remaining gap fits within one step,
            // it is applied whole and snapping ends.
            if (gap > pull) gap = pull;
            if (gap < -pull) gap = -pull;

            for (int pos = 0; pos < 50; pos++) {
                SpriteState item = view.getChannelAt(pos);
                if (item != null) item.endY += gap;
            }

            scrollOffset += gap;
            if (-pull < gap && gap < pull) snapping = false;
        }

        // Uses the last touch point every frame, so a held finger keeps swapping and edge
        // scrolling even without new move events.
        if (floatingIndex > -1) {
            moveItemTo(view.getChannelAt(floatingIndex), touchX, touchY);
        }

        if (edgeSpeed != 0f) {
            for (int pos = 0; pos < 50; pos++) {
                SpriteState item = view.getChannelAt(pos);
                if (item != null) item.endY += edgeSpeed;
            }
            scrollOffset += edgeSpeed;
        }

        clampScroll();

        for (int pos = 0; pos < 50; pos++) {
            SpriteState item = view.getChannelAt(pos);
            if (item == null) continue;
            item.update(now, 0f, 0f, 1f);
        }
    }
}
