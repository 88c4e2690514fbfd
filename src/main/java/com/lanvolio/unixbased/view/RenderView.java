/*
 * Draws up to 50 video channel tiles with OpenGL ES 2.0 and routes touch input to a pluggable
 * layout module or to PTZ control. The view is its own renderer. onSurfaceCreated builds three
 * shader programs and eight textures, and onSurfaceChanged sets a pixel-space projection.
 * onDrawFrame asks the RenderModule for fresh layout, then paints each visible SpriteState from
 * YUV planes, or from the no-signal image, and adds its caption, marker and border. channelOrder
 * maps display slots to channel indices and is built from the ConnectionConfig sort data and the
 * optional savedOrder mask. Long press is detected with a delayed Handler message, and
 * setRenderModule schedules the module's initialize call on that Handler.
 */
package com.lanvolio.unixbased.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.Dra2JniLib;

import app.connection.ConnectionConfig;
import app.render.CaptionSprite;
import app.render.SpriteState;
import app.render.SubtitleRenderer;
import app.render.VertexQuad;
import app.render2.HistoryRenderModule;
import app.render2.PtzController;
import app.render2.RenderModule;
import app.render2.ZoomPanHandler;
import app.ui.DisplayGlobals;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The Renderer callbacks run on GLSurfaceView's render thread, while onTouchEvent and the Handler
 * run on the thread whose looper existed when the view was constructed, so the shared layout
 * fields are read from both threads.
 */
public class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Sizes every per-channel array and caps channelCount in setChannelCount; channel indices fit
     * in a byte, so channelOrder can store them as bytes.
     */
    private static final int MAX_DISPLAY_CHANNELS = 50;

    // Handler message ids
    private static final int MSG_LONG_PRESS = 46336;
    /**
     * Posted 200 ms after setRenderModule so that renderModule.initialize runs later on the
     * handler's thread, not during the setter.
     */
    private static final int MSG_INITIALIZE = 46337;

    /**
     * Fixed RGBA colors in the 0..1 range passed to glUniform4fv; they are not written here.
     */
    private static final float[] BLACK = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
    private static final float[] WHITE = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] GRAY = new float[] {0.3f, 0.3f, 0.3f, 1.0f};
    private static final float[] GREEN = new float[] {0.2f, 1.0f, 0.2f, 1.0f};
    private static final float[] RED = new float[] {1.0f, 0.2f, 0.2f, 1.0f};

    /**
     * Number of real channels, 0..50 after setChannelCount; any channelOrder entry at or above it
     * marks a display slot with no channel.
     */
    private int channelCount;
    /**
     * Recomputed in onSurfaceChanged; mvpMatrix is uploaded by setShader on each program switch
     * and re-sent there to the program in use.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * A 10 dp radius in pixels; in checkLongPress, a move farther than this from the touch-down
     * point cancels the pending long press.
     */
    private final double touchSlop =
            DisplayGlobals.dpToPx(10.f);

    /**
     * Filled over the whole view at the start of every frame; setBackgroundColor rewrites only
     * RGB, so alpha stays 1.
     */
    private final float[] backgroundColor = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Tints captions and bitmap overlays; the texture shader multiplies only r, g and b by vColor,
     * so the alpha element has no effect there.
     */
    private final float[] osdColor = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Tints the position-marker text, using the same rgb-only multiply as osdColor.
     */
    private final float[] posColor = new float[] {1.0f, 1.0f, 1.0f, 1.0f};

    //******************** shader
    private final int[] textureIds = new int[8];

    /**
     * Program in use, so setShader can skip redundant switches; -1 means none, and it is reset to
     * -1 for every new GL context.
     */
    private int currentProgram = -1;
    private int textureProgram = -1;
    private int yuvProgram = -1;
    private int solidProgram = -1;
    /**
     * Replaced by GL_MAX_TEXTURE_SIZE in onSurfaceCreated; drawYuvChannel uses it for the texel
     * size and passes it to the native texture update.
     */
    private int maxTextureSize = 4096;

    /**
     * Attribute locations of the current program, queried again on every switch in setShader.
     */
    private int positionLocation = -1;
    private int texCoordLocation = -1;

    /**
     * Uniform locations valid only for the program that set them; drawing code must call setShader
     * before using them.
     */
    private int colorLocation = -1;
    private int yLocation = -1;
    private int uLocation = -1;
    private int vLocation = -1;
    private int textureLocation = -1;

    /**
     * Scratch rectangle for drawQuad, four vertices of x, y, z; the direct native-order buffer is
     * created on first use and reused.
     */
    private final float[] vertexData = new float[12];
    private FloatBuffer vertexBuffer = null;
    //********************

    private final SpriteState[] channels = new SpriteState[MAX_DISPLAY_CHANNELS];
    /**
     * Set through setHighResChannel or, under ZoomPanHandler, by setChannelCount; while non-null,
     * getLowChannelFlag reports no channels.
     */
    private SpriteState highResChannel = null;
    /**
     * Drawn last in onDrawFrame so it appears above every other tile; it can be the same object as
     * the current channel.
     */
    private SpriteState floatingChannel = null;

    /**
     * Caption and marker helpers, indexed by channel index like channels.
     */
    private final CaptionSprite[] overlays = new CaptionSprite[MAX_DISPLAY_CHANNELS];
    private final SubtitleRenderer[] markers = new SubtitleRenderer[MAX_DISPLAY_CHANNELS];
    /**
     * Display slot to channel index. Values can reach channelCount + 49 when applySortOrder issues
     * fresh indices, which still fits in a byte.
     */
    private final byte[] channelOrder = new byte[MAX_DISPLAY_CHANNELS];
    /**
     * Per-slot mask, 1 for a slot that shows a channel and 0 for an empty one. It refers to one of
     * sort's gridMask arrays rather than a copy, so swapChannels and resetChannelOrder write
     * straight into the ConnectionConfig.
     */
    private byte[] savedOrder = null;
    /**
     * A display slot, not a channel index; getCurrentChannel maps it through channelOrder.
     */
    public int currentIndex = 0;

    /**
     * Supplies channelSort and the grid masks; the ordering methods return early while it is null.
     */
    private ConnectionConfig sort = null;
    private RenderModule renderModule = null;
    private PtzController ptzModule = null;
    public RenderListener renderListener = null;

    private GestureDetector gestureDetector = null;
    private Handler handler = null;
    /**
     * 0 means no long press is pending; otherwise it holds the time of the last single-finger down
     * that armed one.
     */
    private long lastTapTime = 0;
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;

    private int scaleType = 0;
    private float touchDownX = 0;
    private float touchDownY = 0;
    /**
     * Half the distance between the first two pointers at the first pinch sample; 0 means no
     * sample has been taken yet.
     */
    private float pinchDistance = 0f;
    /**
     * Set from the GL_OES_texture_npot extension and passed to the native texture update as 1 or
     * 0.
     */
    private boolean npotSupported = false;

    /**
     * setRenderModule sets this to false for ZoomPanHandler; while false, a touch-down never arms
     * the long-press timer.
     */
    public boolean longPressEnabled = true;
    public boolean doubleTapZoomEnabled = true;
    public boolean overlayEnabled = true;
    public boolean markersEnabled = false;

    /**
     * While true, onTouchEvent sends every event to handlePtzTouch, and onDrawFrame lets ptzModule
     * draw over the current channel.
     */
    private boolean ptzMode = false;
    private boolean touchActive = false;
    /**
     * Stays true from a two-pointer event until the next single-pointer down, so one-finger moves
     * after a pinch send no PTZ move.
     */
    private boolean multiTouch = false;
    private boolean longPressActive = false;

    /**
     * Three plane bitmaps per channel: channel i uses entries 3i, 3i+1 and 3i+2. When present,
     * they take priority over the native decoder.
     */
    public Bitmap[] frameBitmaps = null;

    public RenderView(final Context context,
                      final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Build channelOrder from sort.channelSort.
     * Without savedOrder the sort order is copied directly (missing slots keep their own index).
     * With savedOrder, slots flagged 0 get new indices starting at channelCount,
     * the other slots take the entries of sort.channelSort in turn.
     */
    private void applySortOrder() {
        if (sort == null) return;

        // Without a mask, slot b takes channelSort[b]; if channelSort has 32 entries, slots 32..49
        // map to themselves.
        if (savedOrder == null) {
            for (byte b = 0; b < channelOrder.length; b++)
                channelOrder[b] = (b < sort.channelSort.length) ? sort.channelSort[b] : b;
            return;
        }

        // Masked path: a slot flagged 0 gets a fresh index counting up from channelCount, so
        // partitionOrder and findLastVisibleIndex treat it as empty. A slot flagged 1 takes the
        // next sort.channelSort entry. For example, with channelCount 4, savedOrder {1,0,1,..} and
        // key {2,0,..}: slot 0 gets 2, slot 1 gets 4, slot 2 gets 0.
        byte[] key = sort.channelSort;
        byte pos = 0;
        // Fresh indices start at channelCount, so every slot flagged 0 holds a value that
        // partitionOrder and findLastVisibleIndex treat as no channel.
        byte insertIdx = (byte) channelCount;

        for (byte b = 0; b < channelOrder.length; b++) {
            if (b < savedOrder.length) {
                if (savedOrder[b] == 0) {
                    channelOrder[b] = insertIdx++;
                } else {
                    // Once the keys are used up, remaining flagged slots fall back to their own
                    // slot number.
                    if (pos < key.length)
                        channelOrder[b] = key[pos++];
                    else
                        channelOrder[b] = b;
                }
            } else {
                channelOrder[b] = b;
            }
        }
    }

    /**
     * Phân hoạch channelOrder: channel < channelCount lên trước,
     * channel ngoài range (>= channelCount) xuống cuối.
     */
    private void partitionOrder() {
        // A stable partition: for example, with count 3, {4,2,0,3,1} becomes {2,0,1,4,3}. The iA
        // and iB bounds matter only when channelOrder holds duplicates; then surplus entries are
        // skipped and unfilled trailing slots keep their old values.
        int count = channelCount;
        byte[] partA = new byte[count];
        byte[] partB = new byte[channelOrder.length - count];
        byte iA = 0, iB = 0;

        for (byte b : channelOrder) {
            if (b < count) {
                if (iA < partA.length) partA[iA++] = b;
            } else {
                if (iB < partB.length) partB[iB++] = b;
            }
        }

        byte idx = 0;
        for (int i = 0; i < count; i++)
            if (idx < partA.length) channelOrder[i] = partA[idx++];

        idx = 0;
        for (int i = count; i < channelOrder.length; i++)
            if (idx < partB.length) channelOrder[i] = partB[idx++];
    }

    /**
     * Upload the three plane bitmaps of a channel to texture units 0..2.
     *
     * @return {1.0, 1.0} when bitmaps exist for the channel, otherwise null.
     */
    private float[] uploadBitmapTextures(final int channelIndex) {
        // Only the first plane index is range-checked. The planes are re-specified with texImage2D
        // on units 0..2, which drawYuvChannel binds to the y, u and v samplers, and the returned
        // {1,1} scale tells it to sample the whole texture.
        if (frameBitmaps == null || frameBitmaps.length <= channelIndex * 3)
            return null;

        final Bitmap rBmp = frameBitmaps[channelIndex * 3];
        final Bitmap gBmp = frameBitmaps[channelIndex * 3 + 1];
        final Bitmap bBmp = frameBitmaps[channelIndex * 3 + 2];

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, rBmp, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, gBmp, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[2]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bBmp, 0);

        return new float[] {1.0f, 1.0f};
    }

    /**
     * Reverse of channelOrder: the first slot holding the channel index, or -1 when no slot holds
     * it.
     */
    private int indexOfChannel(final int index){
        for (int i = 0; i < channelOrder.length; i++){
            if (index == channelOrder[i])
                return i;
        }
        return -1;
    }

    /**
     * Allocates storage without pixels; the draw helpers later fill it with texSubImage2D at
     * offset 0,0, and GL rejects a bitmap that does not fit inside this size.
     */
    private void allocTexture(final int unit, final int texId, final int width, final int height) {
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    /**
     * Returns true only when it starts a long press. With an event, it cancels on a second pointer
     * or on movement beyond touchSlop, and it waits until 300 ms have passed since the down. With
     * null, from the handler timer, it skips those checks and fires at lastTouchX and lastTouchY,
     * which are updated only here from move events.
     */
    private boolean checkLongPress(final MotionEvent event) {
        if (lastTapTime == 0 || !longPressEnabled)
            return false;

        if (event != null && event.getPointerCount() > 1) {
            handler.removeMessages(MSG_LONG_PRESS);
            lastTapTime = 0;
            longPressActive = false;
            return false;
        }
        if (event != null) {
            final float deltaX = event.getX() - touchDownX;
            final float deltaY = event.getY() - touchDownY;
            final double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            if (dist > touchSlop || dist < -touchSlop) {
                handler.removeMessages(MSG_LONG_PRESS);
                lastTapTime = 0;
                return false;
            }
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        // Example: a move 120 ms after the down returns false and the touch keeps flowing to
        // onTouch; a move at 350 ms still inside the slop starts the long press here.
        if (event != null && System.currentTimeMillis() - lastTapTime <= 300)
            return false;
        handler.removeMessages(MSG_LONG_PRESS);
        lastTapTime = 0;
        longPressActive = true;
        renderModule.startLongPress(lastTouchX, lastTouchY);
        return true;
    }

    /**
     * A tile counts as visible when it is at least 1 px in each dimension and overlaps the view
     * rectangle; for example, left 1100 on a 1080 px wide view fails.
     */
    private boolean isVisible(final SpriteState channel) {
        final float left = channel.getLeft();
        final float top = channel.getTop();
        final float right = channel.getRight();
        final float bottom = channel.getBottom();

        if (right - left < 1.0f || bottom - top < 1.0f)
            return false;
        if (left > viewWidth || right < 0.0f
                || top > viewHeight || bottom < 0.0f)
            return false;
        return true;
    }

    /**
     * State 0 is gray, 1 is green, any negative value is red and values above 1 use the background
     * color. The four 2 px edges are drawn as quads, and the top edge is raised by the title-bar
     * height so the frame encloses the title bar. ZoomPanHandler layouts get no border.
     */
    private void drawChannelBorder(final SpriteState channel, final int state) {
        if (renderModule instanceof ZoomPanHandler)
            return;

        final float left = channel.getLeft();
        final float top = channel.getTop() - renderModule.getTitleBarRatio() * channel.getHeight();
        final float right = channel.getRight();
        final float bottom = channel.getBottom();

        final float[] borderColor;
        if (state == 0)
            borderColor = GRAY;
        else if (state == 1)
            borderColor = GREEN;
        else if (state < 0)
            borderColor = RED;
        else
            borderColor = backgroundColor;

        final float borderWidth = 2.0f;
        drawQuad(left, top, right, top + borderWidth, borderColor);
        drawQuad(right - borderWidth, top, right, bottom, borderColor);
        drawQuad(left, bottom - borderWidth, right, bottom, borderColor);
        drawQuad(left, top, left + borderWidth, bottom, borderColor);
    }

    /**
     * Draws the no-signal image from unit 3 over the reset quad. Positions take three floats per
     * vertex from getTexCoordBuffer and texture coordinates take two from getVertexBuffer; the
     * vertex count is that buffer's limit divided by 3, so a limit of 12 draws 4 vertices.
     */
    private void drawPlainChannel(final SpriteState channel) {
        channel.quad.reset();
        setShader(textureProgram);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, channel.quad.getTexCoordBuffer());
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, channel.quad.getVertexBuffer());
        GLES20.glUniform1i(textureLocation, 3);
        GLES20.glUniform4fv(colorLocation, 1, WHITE, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, channel.quad.getTexCoordBuffer().limit() / 3);
    }

    /**
     * Blending is enabled before the bitmap check, so every return path must disable it again. The
     * caption goes into unit 5 storage; then, if the channel is valid and all three position
     * numbers are non-negative, digit quads from the atlas on unit 4 are drawn.
     */
    private void drawOverlayText(final CaptionSprite overlay, final SpriteState channel) {
        if (!overlayEnabled)
            return;

        if (renderModule.getTitleBarRatio() > 0.0f) {
            drawQuad(channel.getLeft(), channel.getTop() - channel.getHeight() * renderModule.getTitleBarRatio(), channel.getRight(), channel.getTop(), BLACK);
        }

        setShader(textureProgram);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        final Bitmap bitmap = overlay.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            GLES20.glDisable(GLES20.GL_BLEND);
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[5]);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        overlay.placeCaption(channel, renderModule.getTitleBarRatio());
        overlay.resetQuad();
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, overlay.quad.getTexCoordBuffer());
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, overlay.quad.getVertexBuffer());
        GLES20.glUniform1i(textureLocation, 5);
        GLES20.glUniform4fv(colorLocation, 1, osdColor, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, overlay.quad.getTexCoordBuffer().limit() / 3);

        if (!channel.isValid() || overlay.column < 0 || overlay.row < 0 || overlay.slot < 0) {
            GLES20.glDisable(GLES20.GL_BLEND);
            return;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[4]);
        // Each number is split into two decimal digits; for example, column 12, row 3 and slot 7
        // give {1,2,-1,0,3,-1,0,7,-1}, and the loop below uses only the first eight entries.
        final int[] digitFrames = {
                overlay.column / 10, overlay.column % 10, -1,
                overlay.row / 10, overlay.row % 10, -1,
                overlay.slot / 10, overlay.slot % 10, -1
        };
        for (int i = 0; i < 8; i++) {
            overlay.placeOverlay(channel, i, renderModule.getTitleBarRatio());
            overlay.setFrameUv(digitFrames[i]);
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, overlay.quad.getTexCoordBuffer());
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, overlay.quad.getVertexBuffer());
            GLES20.glUniform1i(textureLocation, 4);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, overlay.quad.getTexCoordBuffer().limit() / 3);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * onDrawFrame calls this only after drawYuvChannel succeeds, so markers never sit on a
     * no-signal tile; the text bitmap goes into the 1024x512 storage on unit 6.
     */
    private void drawPosMarker(final SubtitleRenderer marker, final SpriteState channel) {
        if (!markersEnabled)
            return;

        final Bitmap bmp = marker.getFront();
        if (bmp == null || bmp.isRecycled())
            return;

        setShader(textureProgram);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[6]);

        // The offset passed to layoutBounds is 0.18 only when there is no title bar and captions
        // are enabled; otherwise it is 0.
        marker.layoutBounds(channel, renderModule.getTitleBarRatio() == 0.0f && overlayEnabled ? 0.18f : 0.0f);

        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bmp);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, marker.quad.getTexCoordBuffer());
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, marker.quad.getVertexBuffer());
        GLES20.glUniform1i(textureLocation, 6);
        GLES20.glUniform4fv(colorLocation, 1, posColor, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, marker.quad.getTexCoordBuffer().limit() / 3);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Coordinates are in pixels with y growing downward, set by onSurfaceChanged. The order
     * top-left, top-right, bottom-left, bottom-right lets a 4-vertex triangle strip cover the
     * rectangle with two triangles.
     */
    private void drawQuad(final float left,
                          final float top,
                          final float right,
                          final float bottom,
                          final float[] color) {
        vertexData[0] = left;
        vertexData[1] = top;
        vertexData[2] = 0.0f;

        vertexData[3] = right;
        vertexData[4] = top;
        vertexData[5] = 0.0f;

        vertexData[6] = left;
        vertexData[7] = bottom;
        vertexData[8] = 0.0f;

        vertexData[9] = right;
        vertexData[10] = bottom;
        vertexData[11] = 0.0f;

        if (vertexBuffer == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(vertexData.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
        }
        ((Buffer) vertexBuffer).position(0);
        vertexBuffer.put(vertexData);
        ((Buffer) vertexBuffer).position(0);

        setShader(solidProgram);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glUniform4fv(colorLocation, 1, color, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexData.length / 3);
    }

    /**
     * Upload the channel texture (from frameBitmaps or the native decoder) and draw it with the YUV shader.
     * Không có texture → return false.
     */
    private boolean drawYuvChannel(final SpriteState channelState) {
        // Channels from index 32 on always return false here, so they fall back to
        // drawPlainChannel. Frame bitmaps are tried first; otherwise the native update returns a
        // texture scale pair, and a zero in either element means no frame and a plain draw.
        if (channelState.index >= 32)
            return false;

        float[] texScale = uploadBitmapTextures(channelState.index);
        if (texScale == null) {
            texScale = Dra2JniLib.updateTexture(channelState.index, npotSupported ? 1 : 0, maxTextureSize, textureIds);
            if (texScale[0] == 0.0f || texScale[1] == 0.0f)
                return false;
        }
        // One texel in a maxTextureSize-wide texture, for example 1/4096; it is passed for both
        // axes.
        final float texelW = 1.0f / maxTextureSize;
        channelState.quad.setVertices(texelW, texelW, texScale[0], texScale[1]);

        setShader(yuvProgram);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, channelState.quad.getTexCoordBuffer());
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, channelState.quad.getVertexBuffer());
        GLES20.glUniform1i(yLocation, 0);
        GLES20.glUniform1i(uLocation, 1);
        GLES20.glUniform1i(vLocation, 2);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, channelState.quad.getTexCoordBuffer().limit() / 3);
        return true;
    }

    /**
     * GLSurfaceView requires the client version and config chooser to be set before setRenderer,
     * and setRenderMode after it. setEGLConfigChooser(false) asks for no depth buffer.
     * RENDERMODE_WHEN_DIRTY means frames are drawn only on requestRender.
     */
    private void initView() {
        setEGLContextClientVersion(2);
        setEGLConfigChooser(false);
        setFocusable(false);

        gestureDetector = new GestureDetector(getContext(), new NoOpGestureListener());
        gestureDetector.setOnDoubleTapListener(new DoubleTapListener());
        // Handler bound to the constructing thread's looper; the view must be created on a thread
        // with a Looper, such as the main thread.
        handler = new Handler(Looper.myLooper(), msg -> RenderView.this.handleMessage(msg));

        for (int i = 0; i < MAX_DISPLAY_CHANNELS; i++) {
            channels[i] = new SpriteState();
            channels[i].index = i;
            overlays[i] = new CaptionSprite();
            overlays[i].index = i;
            markers[i] = new SubtitleRenderer();
        }

        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Returning false lets the Handler's own handleMessage run as well; messages are ignored until
     * a render module is set.
     */
    private boolean handleMessage(final Message msg) {
        if (renderModule == null)
            return false;

        switch (msg.what) {
            case MSG_LONG_PRESS:
                // lastTapTime is cleared by a second pointer, a move beyond the slop or a started
                // long press, so a late timer does nothing in those cases.
                if (lastTapTime > 0)
                    checkLongPress(null);
                break;

            case MSG_INITIALIZE:
                renderModule.initialize();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Attribute and uniform locations are looked up by name on every switch, so the draw helpers
     * always see the current program's locations. The solid program has no texture coordinate, so
     * that array is left disabled, and the MVP uniform is sent on every switch because uniforms
     * belong to each program separately.
     */
    private void setShader(final int program) {
        if (currentProgram == program)
            return;
        if (currentProgram != -1) {
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }
        GLES20.glUseProgram(program);
        currentProgram = program;
        positionLocation = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionLocation);
        if (program != solidProgram) {
            texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
            GLES20.glEnableVertexAttribArray(texCoordLocation);
        }

        final int mvpLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0);

        if (program == yuvProgram) {
            yLocation = GLES20.glGetUniformLocation(program, "y_texture");
            uLocation = GLES20.glGetUniformLocation(program, "u_texture");
            vLocation = GLES20.glGetUniformLocation(program, "v_texture");

        }
        else if (program == textureProgram) {
            textureLocation = GLES20.glGetUniformLocation(program, "s_texture");
            colorLocation = GLES20.glGetUniformLocation(program, "vColor");
        }
        else if (program == solidProgram)
            colorLocation = GLES20.glGetUniformLocation(program, "vColor");
    }

    /**
     * Returns the shader object; onSurfaceCreated deletes it after linking, and GL keeps it alive
     * while it is attached to the program.
     */
    private int compileShader(final int type, final String src) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        return shader;
    }


    /**
     * PTZ touches need a listener; ptzModule sees each raw event before this method turns it into
     * stop, zoom and move callbacks. Any pointer lifting, or a cancel, sends onPtzStop for the
     * current channel.
     */
    private void handlePtzTouch(final MotionEvent event) {
        if (renderListener == null)
            return;
        if (ptzModule != null)
            ptzModule.onTouch(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                    final float dx = event.getX(0) - event.getX(1);
                    final float dy = event.getY(0) - event.getY(1);
                    pinchDistance = 0.5f * (float) Math.sqrt(dx * dx + dy * dy);
                } else {
                    multiTouch = false;
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                }
                touchActive = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
                renderListener.onPtzStop(getCurrentChannel());
                pinchDistance = 0.0f;
                touchActive = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                    final float dx = event.getX(0) - event.getX(1);
                    final float dy = event.getY(0) - event.getY(1);
                    final float dist = 0.5f * (float) Math.sqrt(dx * dx + dy * dy);
                    // The first two-pointer move only records the baseline; later moves report the
                    // change in half-distance since that baseline, which getZoomAction maps to a
                    // zoom action.
                    if (pinchDistance == 0.0f) {
                        pinchDistance = dist;
                    } else {
                        if (ptzModule != null) {
                            final int action = ptzModule.getZoomAction(dist - pinchDistance);
                            renderListener.onPtzZoom(action, getCurrentChannel());
                        }
                    }
                } else if (!multiTouch) {
                    final float dx = event.getX() - touchDownX;
                    final float dy = event.getY() - touchDownY;
                    // The drag distance from touch-down, minus the dead zone, is divided by screen
                    // density to convert pixels to density units and then scaled by 0.02 to give
                    // the move speed.
                    final float delta = ((float) Math.sqrt(dx * dx + dy * dy) - PtzController.deadZone) / DisplayGlobals.getDensity() * 0.02f;
                    if (ptzModule != null) {
                        final int direction = ptzModule.getDirection(dx, dy);
                        renderListener.onPtzMove(direction, delta, getCurrentChannel());
                    }
                }
                break;
        }
    }

    /**
     * GestureDetector needs an OnGestureListener; every callback here declines, so only
     * DoubleTapListener reacts to gestures.
     */
    private static class NoOpGestureListener implements GestureDetector.OnGestureListener{
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        public void onShowPress(MotionEvent motionEvent) {
        }

        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
            return false;
        }

        public void onLongPress(MotionEvent motionEvent) {
        }

        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Zeroing columns and rows drops the channel from getVisibleChannels. The marker is released,
     * the digit overlay is hidden with -1 values and the native texture state for the index is
     * reset.
     */
    public void resetChannel(final int index) {
        for (final SpriteState channel : channels) {
            if (channel.index != index)
                continue;
            channel.columns = 0;
            channel.rows = 0;
        }
        markers[index].release();
        overlays[index].column = overlays[index].row = overlays[index].slot = -1;

        Dra2JniLib.resetTexture(index);

    }

    public void clearPosMarkers() {
        for (SubtitleRenderer mark : markers) {
            mark.release();
        }
    }

    /**
     * Only resets the module's layout; drawing still waits for the next requestRender.
     */
    public void refreshRenderModule() {
        if (renderModule != null) {
            renderModule.reset(true, true);
        }
    }

    /**
     * Restores identity order and, when a mask is active, flags slots below channelCount as 1 and
     * the rest as 0. Because savedOrder aliases a sort gridMask, this rewrites the saved config.
     */
    public void resetChannelOrder() {
        if (sort == null)
            return;
        sort.resetChannelMasks();
        for (byte i = 0; i < channelOrder.length; i++) {
            channelOrder[i] = i;
            if (savedOrder != null) {
                savedOrder[i] = (byte) (i < channelCount ? 1 : 0);
            }
        }
        if (renderModule != null) {
            renderModule.reset(true, false);
        }
    }

    public int getScaleType() {
        return scaleType;
    }

    /**
     * Throws if currentIndex is outside 0..49; indexOfChannel can return -1 when a channel has no
     * slot.
     */
    public int getCurrentChannel() {
        return channelOrder[currentIndex];
    }

    /**
     * Renders the text into the caption bitmap now; drawOverlayText uploads it to unit 5 on the
     * next frame.
     */
    public void setOverlayText(final int channelIndex, final String text) {
        if (channelIndex < 0)
            return;
        if (channelIndex >= MAX_DISPLAY_CHANNELS)
            return;
        final CaptionSprite overlay = overlays[channelIndex];
        overlay.text = text;
        overlay.renderText();
    }

    /**
     * A negative column, row or slot hides the digit overlay for that channel.
     */
    public void setOverlayPosition(final int channelIndex, final int column, final int row, final int slot) {
        if (channelIndex < 0)
            return;
        if (channelIndex >= MAX_DISPLAY_CHANNELS)
            return;
        final CaptionSprite overlay = overlays[channelIndex];
        overlay.column = column;
        overlay.row = row;
        overlay.slot = slot;
    }

    /**
     * Unlike the other setters, the index is bounded by channelCount. Empty lines are skipped, so
     * "a\n\nb" gives two lines, and null or empty text leaves the old marker untouched.
     */
    public void setMarkerText(int index, String text) {
        if (text == null) return;
        if (text.isEmpty()) return;
        if (index < 0 || index >= channelCount) return;
        String[] values = text.split("\n");
        markers[index].clearLines();
        for (String s : values) {
            if (s.isEmpty()) continue;
            markers[index].addLine(s);
        }
        markers[index].renderAndSwap();

    }

    /**
     * Both values must be above 0 for the channel to appear in getVisibleChannels.
     */
    public void setChannelSize(final int channelIndex, final int columns, final int rows) {
        if (channelIndex < 0)
            return;
        if (channelIndex >= MAX_DISPLAY_CHANNELS)
            return;
        final SpriteState channel = channels[channelIndex];
        channel.columns = columns;
        channel.rows = rows;
    }

    public void forceRedraw() {
        if (renderModule != null) {
            renderModule.reset(true, true);
        }
    }

    /**
     * Passes the live channelOrder array, not a copy, so later reordering is visible through that
     * reference.
     */
    public void notifyOrderChanged() {
        if (renderListener != null) {
            renderListener.onOrderChanged(channelOrder);
        }
    }

    /**
     * Negative indices are clamped to 0. currentIndex follows the swapped slot so the same channel
     * stays current; for example, swapping slots 0 and 2 with currentIndex 0 moves it to 2. The
     * mask swap writes into sort's gridMask through the alias.
     */
    public void swapChannels(final int index1, final int index2) {
        int i1 = index1 < 0 ? 0 : index1;
        int i2 = index2 < 0 ? 0 : index2;
        if (i1 == i2)
            return;

        byte tmp = channelOrder[i1];
        channelOrder[i1] = channelOrder[i2];
        channelOrder[i2] = tmp;

        if (currentIndex == i1) {
            currentIndex = i2;
        } else if (currentIndex == i2) {
            currentIndex = i1;
        }

        if (savedOrder != null) {
            tmp = savedOrder[i1];
            savedOrder[i1] = savedOrder[i2];
            savedOrder[i2] = tmp;
        }
    }

    /**
     * Maps a display slot to its SpriteState through channelOrder; a slot outside 0..49 gives
     * null.
     */
    public SpriteState getChannelAt(int index) {
        if (index < 0 || index >= MAX_DISPLAY_CHANNELS) return null;
        int ch = channelOrder[index];
        return channels[ch];
    }

    /**
     * Áp dụng sort mode.
     * Step 1: partition → channels < channelCount luôn ở đầu.
     * Step 2: xác định savedOrder tương ứng grid mode đang dùng.
     */
    public void applySortMode(int sortMode) {
        if (sort == null)       return;
        if (renderModule == null)   return;

        // The current channel object is captured before reordering so that its new slot can be
        // found afterward.
        SpriteState current = getChannelAt(currentIndex);

        partitionOrder();

        savedOrder = null;
        // Only HistoryRenderModule with divide modes 2 to 6 gets a mask; any other case leaves
        // savedOrder null, and applySortOrder copies channelSort directly.
        if (renderModule instanceof HistoryRenderModule) {
            switch (sortMode) {
                case 2:
                    savedOrder = sort.gridMask2x2;
                    break;
                case 3:
                    savedOrder = sort.gridMask3x3;
                    break;
                case 4:
                    savedOrder = sort.gridMask4x4;
                    break;
                case 5:
                    savedOrder = sort.gridMask5x5;
                    break;
                case 6:
                    savedOrder = sort.gridMask6x6;
                    break;
            }
        }

        applySortOrder();
        if (current != null)
            currentIndex = indexOfChannel(current.index);

        if (renderListener != null) renderListener.onSortModeChanged(sortMode);
    }

    /**
     * Reports the touch position in pixels, truncated to int, along with the state's channel
     * index.
     */
    public void notifyChannelTouch(MotionEvent event, SpriteState state) {
        if (renderListener != null && state != null) {
            renderListener.onChannelTouch((int) event.getX(), (int) event.getY(), state.index);
        }
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Bit i stands for channel index i. Channels from 32 on have no bit in the int mask.
     */
    public int getHighChannelFlag() {
        // For example, a high-res channel with index 3 gives 8.
        return highResChannel != null && highResChannel.index < Integer.SIZE ? (1 << highResChannel.index) : 0;
    }

    /**
     * Sets bit i for each channel among the first 32 whose end width and height are both positive;
     * for example, channels 0 and 2 give 5. It always returns 0 while a high-res channel is set.
     */
    public int getLowChannelFlag() {
        if (highResChannel != null)
            return 0;

        int flags = 0;
        for (int i = 0; i < channels.length && i < Integer.SIZE; i++) {
            final SpriteState channel = channels[i];
            if (channel.endWidth > 0.0f && channel.endHeight > 0.0f)
                flags |= (1 << i);
        }
        return flags;
    }

    public RenderModule getRenderModule() {
        return renderModule;
    }

    /**
     * The result is ordered by channel index, not display slot; when nothing qualifies, it returns
     * null instead of an empty array.
     */
    public SpriteState[] getVisibleChannels() {
        if (renderModule == null)
            return null;

        final ArrayList<SpriteState> visible = new ArrayList<>();
        for (int i = 0; i < channels.length; i++) {
            final SpriteState channel = channels[i];
            if (channel.endWidth > 0.0f && channel.endHeight > 0.0f
                    && channel.columns > 0 && channel.rows > 0) {
                visible.add(channel);
            }
        }
        if (visible.isEmpty())
            return null;
        return visible.toArray(new SpriteState[visible.size()]);
    }

    /**
     * Issues GL calls, so it must run on the render thread during a frame, as from ptzModule.draw.
     * The bitmap must fit the 128x128 storage on unit 7, and blending is enabled only around this
     * draw.
     */
    public void drawBitmapOverlay(final Bitmap bitmap,
                                  final VertexQuad quad,
                                  final float originX,
                                  final float originY,
                                  final float width,
                                  final float height) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        setShader(textureProgram);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[7]);
        quad.setTexCoords(originX, originY, originX + width, originY + height);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, quad.getTexCoordBuffer());
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, quad.getVertexBuffer());
        GLES20.glUniform1i(textureLocation, 7);
        GLES20.glUniform4fv(colorLocation, 1, osdColor, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quad.getTexCoordBuffer().limit() / 3);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void saveSortOrder(final ConnectionConfig targetSort) {
        // Matched by object identity, so an equal but different ConnectionConfig is ignored.
        if (sort != targetSort)
            return;
        if (renderModule == null)
            return;

        // - partitionOrder() đưa channel < channelCount lên đầu, ngoài range xuống cuối
        // - Copy 32 slot đầu vào sort.channelSort.
        partitionOrder();
        // Only the first 32 slots are stored in channelSort; slots 32..49 are not saved.
        System.arraycopy(channelOrder, 0, sort.channelSort, 0, 32);

        // savedOrder came from the matching gridMask in applySortMode, so when the divide mode has
        // not changed since, each copy lands on the array it came from. applySortOrder then
        // rebuilds channelOrder from the saved data.
        if (renderModule instanceof HistoryRenderModule) {
            switch (renderModule.getDivideMode()) {
                case 2:
                    System.arraycopy(savedOrder, 0, sort.gridMask2x2, 0, 32);
                    break;
                case 3:
                    System.arraycopy(savedOrder, 0, sort.gridMask3x3, 0, 36);
                    break;
                case 4:
                    System.arraycopy(savedOrder, 0, sort.gridMask4x4, 0, 32);
                    break;
                case 5:
                    System.arraycopy(savedOrder, 0, sort.gridMask5x5, 0, MAX_DISPLAY_CHANNELS);
                    break;
                case 6:
                    System.arraycopy(savedOrder, 0, sort.gridMask6x6, 0, 36);
                    break;
            }
        }
        applySortOrder();
    }

    /**
     * The overridden onPause below does not call the superclass, so super.onPause here is the call
     * that pauses the GL render thread. Clearing the listener's owner and the module fields drops
     * the view's links to them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        super.onPause();
        resetAllChannels();
        if (renderListener != null) {
            renderListener.owner = null;
            renderListener = null;
        }
        ptzModule = null;
        renderModule = null;
        gestureDetector = null;
    }

    /**
     * Draw order sets stacking: background, other channels, the current channel, then the floating
     * channel, then PTZ graphics. glClear is not called, so the background quad must cover the
     * view every frame. The module updates layout before any tile position is read.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        /**
         * Fill the background.
         */
        drawQuad(0.0F, 0.0F, viewWidth, viewHeight, backgroundColor);

        if (this.channelCount < 1) return;

        if (renderModule == null){
            Log.e("3R_RenderView", "No render module");
            return;
        }
        renderModule.update();

        SpriteState hotChannel = this.floatingChannel;
        SpriteState currentChannel = getChannelAt(currentIndex);

        /**
         * Channels other than the current and floating ones.
         */
        for (int i = 0; i < RenderView.MAX_DISPLAY_CHANNELS; i++) {
            SpriteState channelState = this.channels[i];
            // The current and floating channels are skipped here so they are painted later, on top
            // of the rest.
            if (channelState != hotChannel && channelState != currentChannel && isVisible(channelState)) {

                if (!channelState.isValid() || !drawYuvChannel(channelState)){
                    drawPlainChannel(channelState);
                } else {
                    drawPosMarker(markers[i], channelState);
                }
                drawOverlayText(overlays[i], channelState);
                // The current channel gets its green border in the next block; here borders follow
                // each channel's zIndex.
                if (! (channelState.index == getCurrentChannel()))
                    drawChannelBorder(channelState, channelState.zIndex);
            }
        }

        /**
         * Current channel
         */
        if (currentChannel != null && isVisible(currentChannel)) {
            if (!currentChannel.isValid() || !drawYuvChannel(currentChannel)) {
                drawPlainChannel(currentChannel);
            } else {
                drawPosMarker(markers[currentChannel.index], currentChannel);
            }
            drawOverlayText(overlays[currentChannel.index], currentChannel);
            drawChannelBorder(currentChannel, currentChannel.index == getCurrentChannel() ? 1 : currentChannel.zIndex);
        }

        /**
         * Floating channel, drawn last (may be the same as the current channel)
         */
        if (hotChannel != null && isVisible(hotChannel)) {
            if (!hotChannel.isValid() || !drawYuvChannel(hotChannel)) {
                drawPlainChannel(hotChannel);
            } else {
                drawPosMarker(markers[hotChannel.index], hotChannel);
            }
            drawOverlayText(overlays[hotChannel.index], hotChannel);
            drawChannelBorder(hotChannel, hotChannel.index == getCurrentChannel() ? 1 : hotChannel.zIndex);
        }

        /**
         * Draw ptz
         */
        if (this.ptzMode && this.ptzModule != null)
            this.ptzModule.draw(currentChannel, viewWidth, viewHeight, multiTouch);

        // In WHEN_DIRTY mode this keeps frames coming while a finger is down or the module is
        // scrolling; otherwise drawing stops after this frame.
        if (touchActive || renderModule.isScrolling()) {
            requestRender();
        }
    }

    /**
     * Does not call GLSurfaceView.onPause, so the render thread keeps its context; the view is
     * only hidden, and the render mode stays WHEN_DIRTY.
     */
    @Override
    public  void onPause() {
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setVisibility(View.GONE);
    }

    /**
     * Only shows the view and asks for a frame; GLSurfaceView.onResume is not called here.
     */
    @Override
    public void onResume() {
        setVisibility(View.VISIBLE);
        requestRender();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (width < 1 || height < 1) return;
        final float w = width;
        final float h = height;
        GLES20.glViewport(0, 0, width, height);

        for (int i = 0; i < 16; i++) {
            projectionMatrix[i] = 0.0f;
            mvpMatrix[i] = 0.0f;
            viewMatrix[i] = 0.0f;
        }

        // Left 0, right w, bottom h, top 0 gives pixel coordinates with y pointing down, like
        // touch coordinates; with the camera at z=1 looking at the origin, z=0 geometry lies 1
        // unit away, inside the 0..50 depth range. The pixel (w/2, h/2) lands at clip-space (0,0).
        Matrix.orthoM(projectionMatrix, 0, 0.0f, w, h, 0.0f, 0.0f, 50.0f);
        Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        // setShader uploads the matrix only on a program switch, so the program in use must get
        // the new matrix here.
        if (currentProgram != -1) {
            final int mvpLoc = GLES20.glGetUniformLocation(currentProgram, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0);
        }

        viewWidth = width;
        viewHeight = height;

        // The module receives the new size and relayouts; viewWidth and viewHeight are also what
        // setRenderModule passes to a module set later.
        if (this.renderModule != null) {
            this.renderModule.setViewSize(w, h);
            this.renderModule.reset(false, true);
        }
    }

    /**
     * Runs for every new EGL context, including after the context is lost; all programs and
     * textures are rebuilt, and old ids must not be reused.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context has no program bound, so the remembered id no longer applies.
        currentProgram = -1;
        int[] buf = new int[1];

        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buf, 0);
        maxTextureSize = buf[0];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, buf, 0);
        int maxTextureUnits = buf[0];

        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extensions != null) {
            npotSupported = extensions.contains("GL_OES_texture_npot");
        }

        if (maxTextureSize < 1) {
            Log.e("3R_RenderView", "Unable to use GLES 2.0");
        } else {
            Log.v("3R_RenderView", "Use GLES 2.0: NPOT texture"+(npotSupported ? " " : " not ")+"support ("+ maxTextureSize +" px, "+ maxTextureUnits +" units)");
        }

        // Transparent clear color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        //--------- YUV shader
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
            "uniform mat4 uMVPMatrix;" +
                "attribute vec4 vPosition;" +
                "attribute vec2 a_texCoord;" +
                "varying vec2 v_texCoord;" +
                "void main() {" +
                "    gl_Position = uMVPMatrix * vPosition;" +
                "    v_texCoord = a_texCoord;" +
                "}");

        // Samples three single-channel planes, shifts u and v to center on 0 by subtracting 0.5
        // and converts YUV to RGB with fixed coefficients, giving an opaque result.
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float;" +
                "varying vec2 v_texCoord;" +
                "uniform sampler2D y_texture;" +
                "uniform sampler2D u_texture;" +
                "uniform sampler2D v_texture;" +
                "void main() {" +
                "    float y = texture2D(y_texture, v_texCoord).r;" +
                "    float u = texture2D(u_texture, v_texCoord).r - 0.5;" +
                "    float v = texture2D(v_texture, v_texCoord).r - 0.5;" +
                "    float r = y + 1.403 * v;" +
                "    float g = y - 0.344 * u - 0.714 * v;" +
                "    float b = y + 1.77  * u;" +
                "    if (r < 0.0) r = 0.0;" +
                "    if (b < 0.0) b = 0.0;" +
                "    gl_FragColor = vec4(r, g, b, 1);" +
                "}");

        yuvProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(yuvProgram, vertexShader);
        GLES20.glAttachShader(yuvProgram, fragmentShader);
        GLES20.glLinkProgram(yuvProgram);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        //--------- Texture shader
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
            "uniform mat4 uMVPMatrix;" +
                "attribute vec4 vPosition;" +
                "attribute vec2 a_texCoord;" +
                "varying vec2 v_texCoord;" +
                "void main() {" +
                "    gl_Position = uMVPMatrix * vPosition;" +
                "    v_texCoord = a_texCoord;" +
                "}");

        // Multiplies the texture's rgb by vColor and keeps its alpha, so the blending in the
        // overlay helpers uses the bitmap's own transparency.
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float;" +
                "varying vec2 v_texCoord;" +
                "uniform sampler2D s_texture;" +
                "uniform vec4 vColor;" +
                "void main() {" +
                "    vec4 color = texture2D(s_texture, v_texCoord);" +
                "    color.r *= vColor.r;" +
                "    color.g *= vColor.g;" +
                "    color.b *= vColor.b;" +
                "    gl_FragColor = color;" +
                "}");

        textureProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(textureProgram, vertexShader);
        GLES20.glAttachShader(textureProgram, fragmentShader);
        GLES20.glLinkProgram(textureProgram);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        //--------- Solid color shader
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
            "uniform mat4 uMVPMatrix;" +
                "attribute vec4 vPosition;" +
                "void main() {" +
                "    gl_Position = uMVPMatrix * vPosition;" +
                "}");

        // Paints a flat color for drawQuad backgrounds, title bars and borders.
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float;" +
                "uniform vec4 vColor;" +
                "void main() {" +
                "    gl_FragColor = vColor;" +
                "}");

        solidProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(solidProgram, vertexShader);
        GLES20.glAttachShader(solidProgram, fragmentShader);
        GLES20.glLinkProgram(solidProgram);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        //--------- Textures
        GLES20.glGenTextures(8, textureIds, 0);

        // texture 3 = no_signal (used by drawPlainChannel)
        Bitmap noSignalBmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_signal);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[3]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, noSignalBmp, 0);

        // texture 4 = OSD digit atlas
        Bitmap osdBmp = BitmapFactory.decodeResource(getResources(), R.drawable.osd_texture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[4]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, osdBmp, 0);

        // These sizes cap the caption, marker and overlay bitmaps written later with
        // texSubImage2D.
        allocTexture(GLES20.GL_TEXTURE5, textureIds[5], 512, 64);
        allocTexture(GLES20.GL_TEXTURE6, textureIds[6], 1024, 512);
        allocTexture(GLES20.GL_TEXTURE7, textureIds[7], 128, 128);
    }

    /**
     * Every event requests a frame. PTZ mode consumes events before the gesture detector sees
     * them. A single-finger down arms the 300 ms long-press timer and still falls through, where
     * checkLongPress returns false because no time has passed, so the module gets the down through
     * onTouch. Up and cancel either end a running long press or go to onTouch.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        requestRender();

        if (this.ptzMode) {
            handlePtzTouch(event);
            return true;
        }

        gestureDetector.onTouchEvent(event);
        if (renderModule == null)
            return true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    lastTapTime = 0;
                    longPressActive = false;
                    handler.removeMessages(MSG_LONG_PRESS);
                } else if (this.longPressEnabled) {
                    lastTapTime = System.currentTimeMillis();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    handler.sendEmptyMessageDelayed(MSG_LONG_PRESS, 300);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
                if (longPressActive) {
                    longPressActive = false;
                    renderModule.onLongPressTouch(event, true);
                } else {
                    renderModule.onTouch(event);
                }
                handler.removeMessages(MSG_LONG_PRESS);
                touchActive = false;
                return true;
        }

        // Moves go to onLongPressTouch once a long press is running; otherwise checkLongPress may
        // start one, and only if it does not is the event passed to onTouch.
        if (longPressActive)
            renderModule.onLongPressTouch(event, false);
        else if (!checkLongPress(event))
            renderModule.onTouch(event);

        touchActive = true;
        return true;
    }

    public boolean hasHighResChannel() {
        return highResChannel != null;
    }

    public boolean isPtzMode() {
        return ptzMode;
    }

    /**
     * Overrides the View method without calling it, so only the GL background changes; the alpha
     * byte is ignored. For example, 0x336699 gives 0.2, 0.4, 0.6.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor[0] = ((color & 0xFF0000) >> 16) / 255.0f;
        backgroundColor[1] = ((color & 0x00FF00) >>  8) / 255.0f;
        backgroundColor[2] = ((color & 0x0000FF)) / 255.0f;
    }

    /**
     * The order matters: textures and the module are reset before the new count is stored and the
     * order rebuilt. The first slot flagged 1 becomes current, or slot 0 without a mask, so
     * {0,0,1,...} gives slot 2; if no slot is flagged 1, currentIndex keeps its old value.
     * ZoomPanHandler then treats the current channel as high-res and floating.
     */
    public void setChannelCount(final int count) {
        this.resetAllChannels();
        this.refreshRenderModule();

        this.channelCount = count > MAX_DISPLAY_CHANNELS ? MAX_DISPLAY_CHANNELS : count;
        this.applySortOrder();

        this.floatingChannel = null;
        this.highResChannel = null;

        for (int i = 0; i < MAX_DISPLAY_CHANNELS; i++) {
            if (this.savedOrder != null && this.savedOrder[i] != 1)
                continue;
            this.currentIndex = i;
            break;
        }
        for (final SpriteState channel : this.channels)
            channel.zIndex = 0;

        if (this.renderModule != null) {
            this.renderModule.reset(false, true);
        }
        if (this.renderModule instanceof ZoomPanHandler && count > 0) {
            this.highResChannel = this.getChannelAt(this.currentIndex);
            this.floatingChannel = this.highResChannel;
        }
        this.requestRender();
    }

    /**
     * No redraw is requested; the change appears on the next frame.
     */
    public void setFloatingChannel(final SpriteState channel) {
        this.floatingChannel = channel;
    }

    /**
     * An index outside 0..49 clears both references. Otherwise currentIndex moves to the slot
     * holding that channel.
     */
    public void setHighResChannel(final int index) {
        if (index >= 0 && index < MAX_DISPLAY_CHANNELS) {
            this.highResChannel = this.channels[index];
            this.floatingChannel = this.highResChannel;
            this.currentIndex = indexOfChannel(index);
        } else {
            this.highResChannel = null;
            this.floatingChannel = null;
        }
        this.refreshRenderModule();
    }

    public void setOnRenderListener(final RenderListener listener) {
        this.renderListener = listener;
    }
    /**
     * Same RGB unpacking as setBackgroundColor; the alpha element keeps its current value.
     */
    public void setOsdColor(int color) {
        osdColor[0] = ((color & 0xFF0000) >> 16) / 255.0f;
        osdColor[1] = ((color & 0x00FF00) >>  8) / 255.0f;
        osdColor[2] = (color & 0x0000FF) / 255.0f;
    }

    /**
     * The PTZ module is reset on every change, including when the mode is turned off.
     */
    public void setPTZmode(boolean isActive) {
        ptzMode = isActive;

        if (ptzModule != null)
            ptzModule.reset();
    }

    public void setPosColor(int color) {
        posColor[0] = ((color & 0xFF0000) >> 16) / 255.0f;
        posColor[1] = ((color & 0x00FF00) >>  8) / 255.0f;
        posColor[2] = (color & 0x0000FF) / 255.0f;
    }

    public void setPosSize(float size) {
        for (SubtitleRenderer mark : markers) {
            mark.setFontScale(size);
        }
    }

    /**
     * Gives the controller a back-reference to this view for drawing; a null module is allowed and
     * disables PTZ callbacks.
     */
    public void setPtzModule(PtzController ptzModule) {
        this.ptzModule = ptzModule;
        if (this.ptzModule != null) this.ptzModule.setRenderView(this);
    }

    /**
     * The module must not be null. Before the first onSurfaceChanged it gets a 0x0 size, which
     * onSurfaceChanged corrects. The sort mode is applied for the module's divide mode, and
     * initialize follows 200 ms later through the Handler.
     */
    public void setRenderModule(RenderModule renderModule) {
        this.renderModule = renderModule;
        this.renderModule.setViewSize(viewWidth, viewHeight);
        this.renderModule.setRenderView(this);

        this.longPressEnabled = !(this.renderModule instanceof ZoomPanHandler);
        this.applySortMode(renderModule.getDivideMode());
        this.handler.sendEmptyMessageDelayed(MSG_INITIALIZE, 200);
    }

    public void setScaleType(int scale) {
        this.scaleType = scale;
        if (this.renderModule != null) {
            this.renderModule.reset(true, true);
        }
    }
    /**
     * The order is applied only once a module exists; otherwise setRenderModule applies it.
     */
    public void setSort(ConnectionConfig sort) {
        this.sort = sort;
        if (this.renderModule != null)
            this.applySortMode(this.renderModule.getDivideMode());
    }

    /**
     * Scans from slot 49 down; for example, with channelCount 4 and channels in slots 0..3 only,
     * it returns 3, and it returns -1 when no slot holds a real channel.
     */
    public int findLastVisibleIndex() {
        for (int i = MAX_DISPLAY_CHANNELS - 1; i > -1; --i) {
            if (channelOrder[i] < channelCount)
                return i;
        }
        return -1;
    }

    public void onGestureBegin(){
        if (renderListener != null) renderListener.onGestureBegin();
    }

    public void onGestureEnd(){
        if (renderListener != null) renderListener.onGestureEnd();
    }

    /**
     * The index is a channel index; a redraw is requested only when that tile is on screen.
     */
    public void refreshChannel(final int index) {
        if (isVisible(this.channels[index]))
            this.requestRender();
    }

    /**
     * Covers all 50 channels regardless of channelCount, including a native texture reset for
     * each.
     */
    public void resetAllChannels() {
        for (SpriteState channel : channels) {
            channel.columns = channel.rows = 0;
            Dra2JniLib.resetTexture(channel.index);
        }
        for (SubtitleRenderer marker : markers)
            marker.release();

        for (CaptionSprite osd : overlays) {
            osd.column = osd.row = osd.slot = -1;
        }

    }

    /**
     * onSingleTapConfirmed fires only after the double-tap timeout has passed, and it reports the
     * current channel after the module's onSingleTap has had a chance to change it. Every callback
     * returns false.
     */
    private class DoubleTapListener implements GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (renderModule != null) renderModule.onSingleTap(event);

            if (renderListener != null) renderListener.onChannelSelected((int)event.getX(), (int)event.getY(), getCurrentChannel());

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (renderModule != null && doubleTapZoomEnabled) renderModule.onDoubleTap(event);
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

    }

}
