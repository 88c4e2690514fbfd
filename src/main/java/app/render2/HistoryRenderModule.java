/*
 * Touches and frames drive the layout through shared fields. onTouchMove records swipe and pinch
 * state and acts only on release. onScrollStart starts a long-press drag that update() follows
 * each frame, and onDown with end drops the dragged tile. reset() sizes the cells from the view
 * size and mode and shrinks every sprite to zero. layoutPage() then gives cells only to the
 * current page's slots. Slots run from 0 to 49.
 */
package app.render2;

import android.view.MotionEvent;

import com.lanvolio.unixbased.view.RenderListener;

import app.render.SpriteState;

/**
 * The default multi-channel view: pages of NxN tiles (mode N = 2..6) filling the view. A
 * horizontal swipe turns the page, pinch-open zooms the current channel, and a long-press drag
 * moves a tile to another slot.
 */
public class HistoryRenderModule extends RenderModule {
    /**
     * Touch-down point of the current gesture, used to measure a swipe on release.
     */
    private float downX = 0f;
    private float downY = 0f;
    /**
     * Finger distance at the first two-finger event; 0 means it has not been measured yet.
     */
    private float pinchStart = 0f;
    /**
     * Current finger distance divided by pinchStart.
     */
    private float pinchScale = 1f;
    private boolean twoFinger = false;

    public HistoryRenderModule() {
        columns = 2;
    }

    private int perPage() {
        // Slots per page; for example, mode 3 gives 9.
        return columns * columns;
    }

    private int currentPage() {
        // Page holding the current slot; with mode 2 and currentIndex 5 this is page 1.
        return view == null || view.currentIndex < 0 ? 0 : view.currentIndex / perPage();
    }

    private int pageCount() {
        int last = view.findLastVisibleIndex();
        // Counts pages up to the last visible slot: last slot 9 in mode 2 gives 9 / 4 + 1 = 3
        // pages, and no visible slot gives 1.
        return last < 0 ? 1 : last / perPage() + 1;
    }

    /** The slot under (x, y) on the current page, or -1. */
    private int slotAt(float x, float y) {
        // Before reset() has sized the cells, no touch hits a slot.
        if (cellWidth <= 0f || cellHeight <= 0f) return -1;
        int col = (int) Math.floor(x / cellWidth);
        // Each row spans the tile plus its title band, so y is divided by cellHeight * (1 +
        // gapRatio).
        int row = (int) Math.floor(y / (cellHeight * (1f + gapRatio)));
        if (col < 0 || col >= columns || row < 0 || row >= columns) return -1;
        int slot = currentPage() * perPage() + row * columns + col;
        // Slot numbers stop at 49.
        return slot < 50 ? slot : -1;
    }

    /** Targets every slot of the current page except the dragged one. */
    private void layoutPage(boolean animate) {
        int first = currentPage() * perPage();
        for (int i = 0; i < perPage() && first + i < 50; i++) {
            // The dragged tile is left to follow the finger.
            if (floatingActive && first + i == floatingIndex) continue;
            SpriteState s = view.getChannelAt(first + i);
            // Empty slots and slots past the channel count keep their zero size.
            if (s == null || s.index >= view.getChannelCount()) continue;
            // Page positions fill rows left to right; in mode 3, i = 5 is column 2, row 1.
            placeSprite(s, i % columns, i / columns, 1f, 0f, 0f);
            animateSprite(s, animate);
        }
    }

    private void turnPage(boolean forward) {
        int page = currentPage() + (forward ? 1 : -1);
        // Paging stops at the first and last page and never wraps.
        if (page < 0 || page >= pageCount()) return;
        view.currentIndex = page * perPage();
        reset(true, false);
        int mask = 0;
        for (int i = page * perPage(); i < (page + 1) * perPage() && i < 50; i++) {
            SpriteState s = view.getChannelAt(i);
            // Each channel on the new page sets the bit of its index, and indexes of 32 and up are
            // left out; for example, channels 4 to 7 give 0xF0.
            if (s != null && s.index < view.getChannelCount() && s.index < Integer.SIZE) mask |= 1 << s.index;
        }
        RenderListener listener = view.renderListener;
        if (listener != null) listener.onChannelMaskChanged(mask);
    }

    private static float spread(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        // Distance between the first two pointers.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public void onTap(MotionEvent event) {
        if (locked || view == null) return;
        SpriteState s = view.getChannelAt(slotAt(event.getX(), event.getY()));
        // Only a slot holding a real channel reports the touch.
        if (s != null && s.index < view.getChannelCount()) view.notifyChannelTouch(event, s);
    }

    @Override
    public void onDown(MotionEvent event, boolean end) {
        if (locked || view == null) return;
        touchX = event.getX();
        touchY = event.getY();
        // Ending a drag drops the tile where it is, lays every slot out again and tells the view
        // that the order changed.
        if (end && floatingActive) {
            floatingActive = false;
            floatingIndex = sourceIndex = -1;
            view.setFloatingChannel(null);
            reset(true, false);
            view.notifyOrderChanged();
        }
    }

    @Override
    public void onScrollStart(float x, float y) {
        if (locked || view == null) return;
        int slot = slotAt(x, y);
        SpriteState s = view.getChannelAt(slot);
        // A long press on an empty slot starts no drag.
        if (s == null || s.index >= view.getChannelCount()) return;
        touchX = x;
        touchY = y;
        floatingActive = true;
        // floatingIndex moves with each swap, while sourceIndex keeps the slot the drag began in.
        floatingIndex = sourceIndex = slot;
        view.currentIndex = slot;
        view.setFloatingChannel(s);
        // The dragged tile targets 1.1 times the cell size, centred on the finger.
        placeFloating(s, x, y, 1.1f);
        animateSprite(s, true);
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (locked || view == null) return;
        int action = event.getActionMasked();
        // Each new gesture clears the swipe and pinch state.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            twoFinger = false;
            pinchStart = 0f;
            pinchScale = 1f;
        }
        if (event.getPointerCount() > 1) {
            twoFinger = true;
            if (pinchStart == 0f) pinchStart = spread(event);
            else if (pinchStart > 0f) pinchScale = spread(event) / pinchStart;
        }
        // Nothing more happens until the last finger lifts or the gesture is cancelled.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return;
        if (twoFinger) {
            // Spreading the fingers past 1.4 times their start distance zooms the current channel.
            if (pinchScale > 1.4f) view.onGestureBegin();
            return;
        }
        // A released swipe over 30 px, more than twice its vertical part, turns the page; a
        // leftward swipe goes forward.
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // For example, dx = -50 and dy = 20 pass both tests (50 > 30 and 50 > 40), so the page
        // turns forward.
        if (Math.abs(dx) > 30f && Math.abs(dx) > 2f * Math.abs(dy)) turnPage(dx < 0f);
    }

    @Override
    public void onPress(MotionEvent event) {
        if (locked || view == null) return;
        int slot = slotAt(event.getX(), event.getY());
        SpriteState s = view.getChannelAt(slot);
        if (s != null && s.index < view.getChannelCount()) {
            // A press on a real channel makes its slot current and asks for a redraw.
            view.currentIndex = slot;
            view.requestRender();
        }
    }

    @Override
    public void reset(boolean animate, boolean all) {
        // Nothing is laid out until the view has a size.
        if (view == null || width < 1f || height < 1f) return;
        if (columns < 2) columns = 2;
        cellWidth = width / columns;
        // For example, 800 x 600 in mode 2 with the letterbox on (0.1) gives cells of 400 x 272.7,
        // since 600 / (2 * 1.1) = 272.7.
        cellHeight = height / (columns * (1f + gapRatio));
        // A current slot past the last page moves back to the first page.
        if (currentPage() >= pageCount()) view.currentIndex = 0;
        for (int i = 0; i < 50; i++) {
            SpriteState s = view.getChannelAt(i);
            if (s == null || (floatingActive && i == floatingIndex)) continue;
            // Every slot except the dragged one shrinks to size zero, and layoutPage() then sizes
            // only the current page.
            resetSprite(s, -1f);
            animateSprite(s, animate);
        }
        layoutPage(animate);
    }

    @Override
    public void update() {
        if (view == null) return;
        if (floatingActive && floatingIndex > -1) {
            SpriteState s = view.getChannelAt(floatingIndex);
            placeFloating(s, touchX, touchY, 1.1f);
            // The dragged tile snaps to the finger each frame instead of animating.
            animateSprite(s, false);
            // The dragged tile takes the slot under the finger; the tile there moves to its slot.
            int slot = slotAt(touchX, touchY);
            if (slot > -1 && slot != floatingIndex) {
                // For example, dragging slot 2 over slot 3 swaps them, so the drag continues from
                // slot 3 and slot 2 animates in the displaced tile.
                view.swapChannels(floatingIndex, slot);
                floatingIndex = slot;
                layoutPage(true);
            }
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < 50; i++) {
            SpriteState s = view.getChannelAt(i);
            // Advances every sprite's animation to the current time.
            if (s != null) s.update(now, 0f, 0f, 1f);
        }
    }
}
