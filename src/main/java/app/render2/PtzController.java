package app.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.lanvolio.unixbased.view.RenderView;

import app.render.SpriteState;
import app.render.VertexQuad;

/**
 * PTZ touch control of a RenderView: a drag gives a pan/tilt direction, a pinch gives zoom in or
 * out, and while a finger is down a ring marks the dead zone around the touch-down point and a
 * dot marks the finger.
 */
public class PtzController {
    /** Drags shorter than this (px) give no direction. */
    public static float deadZone = 50f;

    /** Overlay bitmap size; it must fit the 128x128 overlay texture. */
    private static final int MARK_SIZE = 64;

    private RenderView view = null;
    private Bitmap ring = null;
    private Bitmap dot = null;
    private final VertexQuad quad = new VertexQuad();
    private boolean touching = false;
    private float downX = 0f;
    private float downY = 0f;
    private float lastX = 0f;
    private float lastY = 0f;

    public void init(Context context) {
        deadZone = 25f * context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        ring = Bitmap.createBitmap(MARK_SIZE, MARK_SIZE, Bitmap.Config.ARGB_8888);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        new Canvas(ring).drawCircle(MARK_SIZE / 2f, MARK_SIZE / 2f, MARK_SIZE / 2f - 3f, paint);
        dot = Bitmap.createBitmap(MARK_SIZE, MARK_SIZE, Bitmap.Config.ARGB_8888);
        paint.setStyle(Paint.Style.FILL);
        new Canvas(dot).drawCircle(MARK_SIZE / 2f, MARK_SIZE / 2f, MARK_SIZE / 4f, paint);
        // Only the bitmap's corner of the 128x128 texture is sampled.
        quad.setVertices(0f, 0f, MARK_SIZE / 128f, MARK_SIZE / 128f);
    }

    public void setRenderView(RenderView view) {
        this.view = view;
    }

    public void reset() {
        touching = false;
    }

    public void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
        }
    }

    /**
     * Direction bits of a drag: 1 up, 2 down, 4 left, 8 right, and diagonals as their sums (5, 6,
     * 9, 10), each of the eight covering 45 degrees. 0 inside the dead zone.
     */
    public int getDirection(float dx, float dy) {
        if (dx * dx + dy * dy < deadZone * deadZone) return 0;
        // tan(22.5 degrees): an axis counts when the drag is within 67.5 degrees of it.
        final float tan = 0.41421357f;
        int direction = 0;
        if (Math.abs(dy) > Math.abs(dx) * tan) direction |= dy < 0f ? 1 : 2;
        if (Math.abs(dx) > Math.abs(dy) * tan) direction |= dx < 0f ? 4 : 8;
        return direction;
    }

    /** 16 (zoom in) when the pinch has widened past the dead zone, 32 (zoom out) when narrowed, else 0. */
    public int getZoomAction(float pinchDelta) {
        if (pinchDelta > deadZone) return 16;
        if (pinchDelta < -deadZone) return 32;
        return 0;
    }

    /** Draws the touch marks over the current channel; nothing during a pinch. */
    public void draw(SpriteState current, int width, int height, boolean multiTouch) {
        if (view == null || ring == null || !touching || multiTouch || current == null) return;
        float ringSize = 2f * deadZone;
        view.drawBitmapOverlay(ring, quad, downX - deadZone, downY - deadZone, ringSize, ringSize);
        view.drawBitmapOverlay(dot, quad, lastX - deadZone, lastY - deadZone, ringSize, ringSize);
    }
}
