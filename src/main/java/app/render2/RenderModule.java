package app.render2;

import android.view.MotionEvent;

import com.lanvolio.unixbased.view.RenderView;

import app.render.SpriteState;
import app.ui.DisplayGlobals;

/**
 * Lays out the 50 channel slots of a RenderView and turns touches into layout changes. Positions
 * are in view pixels; a sprite's end values are the centre and size it moves to.
 */
public abstract class RenderModule {
    /** Length of a layout animation in ms. */
    private static final long ANIMATION_MS = 200L;

    protected RenderView view = null;
    protected float width = 0f;
    protected float height = 0f;
    /** The divide mode: N of an NxN page, or the column count of a grid. */
    protected int columns = 0;
    protected int rows = 0;
    protected float cellWidth = 0f;
    protected float cellHeight = 0f;
    /** Height of the title band above each tile, as a fraction of the tile height; 0 is off. */
    protected float gapRatio = 0f;
    protected boolean locked = false;
    protected float touchX = 0f;
    protected float touchY = 0f;
    protected boolean floatingActive = false;
    protected int floatingIndex = -1;
    protected int sourceIndex = -1;
    protected int swapIndex = -1;
    /** Pixels per frame that a dragged tile near the top or bottom edge scrolls the layout. */
    protected float edgeScrollSpeed = DisplayGlobals.dpToPx(8f);

    /**
     * Default divide mode for a channel count: the smallest N whose NxN page holds all channels,
     * from 1 to 6. 4 channels give 2, 9 give 3, 10 give 4.
     */
    public static int modeForChannelCount(int count) {
        int mode = (int) Math.ceil(Math.sqrt(count));
        return mode < 1 ? 1 : (mode > 6 ? 6 : mode);
    }

    public void setRenderView(RenderView view) {
        this.view = view;
    }

    public void setViewSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void initialize() {
        reset(false, true);
    }

    public int getDivideMode() {
        return columns;
    }

    public void setDivideMode(int mode) {
        columns = mode;
    }

    public float getTitleBarRatio() {
        return gapRatio;
    }

    public void setLetterBox(boolean enabled) {
        gapRatio = enabled ? 0.1f : 0f;
    }

    /** Takes over the view, size, divide mode and letterbox of the module it replaces. */
    public void copyStateFrom(RenderModule other) {
        view = other.view;
        width = other.width;
        height = other.height;
        columns = other.columns;
        gapRatio = other.gapRatio;
    }

    /** Applies the channel order of the current mode, then lays the tiles out again. */
    public void applyLayout(boolean animate, boolean all) {
        if (view != null) view.applySortMode(getDivideMode());
        reset(animate, all);
    }

    public void onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) onPress(event);
        onTouchMove(event);
    }

    public void startLongPress(float x, float y) {
        onScrollStart(x, y);
    }

    public void onLongPressTouch(MotionEvent event, boolean end) {
        onDown(event, end);
    }

    public void onSingleTap(MotionEvent event) {
        if (view != null) view.requestRender();
    }

    public void onDoubleTap(MotionEvent event) {
        onTap(event);
    }

    /** True while a tile is dragged or any tile is still moving. */
    public boolean isScrolling() {
        if (floatingActive) return true;
        if (view == null) return false;
        for (int i = 0; i < 50; i++) {
            SpriteState s = view.getChannelAt(i);
            if (s != null && s.duration >= 0L) return true;
        }
        return false;
    }

    /** Tap on a tile (a double tap). */
    public abstract void onTap(MotionEvent event);

    /** Touch during a long-press drag; end finishes the drag. */
    public abstract void onDown(MotionEvent event, boolean end);

    /** A long press at (x, y) starts a drag. */
    public abstract void onScrollStart(float x, float y);

    public abstract void onTouchMove(MotionEvent event);

    /** First finger down. */
    public abstract void onPress(MotionEvent event);

    public abstract void reset(boolean animate, boolean all);

    /** Called every frame before drawing; moves the sprites. */
    public abstract void update();

    /**
     * Targets the cell at col, row: the centre is offX + (col + 0.5) * cellWidth across, and the
     * tile sits under its title band, so row r starts at offY + pad + r * (cellHeight + pad).
     */
    protected void placeSprite(SpriteState s, int col, int row, float scale, float offX, float offY) {
        if (s == null) return;
        float pad = gapRatio * cellHeight;
        s.endX = offX + (col + 0.5f) * cellWidth;
        s.endY = offY + pad + row * (cellHeight + pad) + 0.5f * cellHeight;
        s.endWidth = cellWidth * scale;
        s.endHeight = cellHeight * scale;
    }

    /** Centres a dragged tile on (x, y). */
    protected void placeFloating(SpriteState s, float x, float y, float scale) {
        if (s == null) return;
        s.endX = x;
        s.endY = y;
        s.endWidth = cellWidth * scale;
        s.endHeight = cellHeight * scale;
    }

    /** Starts a move from where the sprite is now to its end values, or snaps there. */
    protected void animateSprite(SpriteState s, boolean animate) {
        if (s == null) return;
        if (!animate) {
            s.duration = -1L;
            return;
        }
        s.startX = s.getX();
        s.startY = s.getY();
        s.startWidth = s.getWidth();
        s.startHeight = s.getHeight();
        s.startTime = -1L;
        s.duration = ANIMATION_MS;
    }

    /** Gives the sprite the target size (negative means none), so it is neither drawn nor streamed. */
    protected void resetSprite(SpriteState s, float size) {
        if (s == null) return;
        s.endWidth = s.endHeight = size < 0f ? 0f : size;
    }
}
