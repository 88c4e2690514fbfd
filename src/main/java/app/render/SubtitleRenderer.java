package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

/**
 * Renders up to ten lines of outlined text onto double-buffered 1024x512 bitmaps
 * that can be used as a texture. The quad is placed with layoutBounds().
 */
public class SubtitleRenderer {
    public final VertexQuad quad = new VertexQuad();
    private final String[] lines = new String[10];
    private final TextPaint fillPaint;
    private final TextPaint strokePaint;
    private Bitmap front = null, back = null;

    //Constructor
    public SubtitleRenderer() {

        fillPaint = new TextPaint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setTextSize(40f);

        strokePaint = new TextPaint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setTextSize(40f);
        strokePaint.setStrokeWidth(6f);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    //Queue one line to the end of the text log, dropping the oldest when full
    public void addLine(String line) {
        // Lines stay packed from index 0 because renderAndSwap stops at the first null. A null
        // line leaves its slot free for the next call.
        for (int i = 0; i < 10; i++) {
            if (lines[i] == null) {
                lines[i] = line;
                return;
            }
        }
        // When all ten slots are full, index 0 is dropped and the rest move up one.
        System.arraycopy(lines, 1, lines, 0, 9);
        lines[9] = line;
    }

    /**
     * After release, getFront returns null until the next renderAndSwap.
     */
    public void release() {
        clearLines();

        if (front != null) {
            front.recycle();
            front = null;
        }

        if (back != null) {
            back.recycle();
            back = null;
        }
    }

    //Clear lines from the log
    public void clearLines() {
        for (int i = 0; i < 10; i++) {
            lines[i] = null;
        }
    }

    /**
     * @return Text Bitmap
     */
    public Bitmap getFront() {
        return front;
    }

    public void setFontScale(float scaleFactor) {
        // scaleFactor is a percentage: 100 keeps size 40 and stroke 6, while 150 gives 60 and 9.
        // Line spacing in renderAndSwap does not follow it.
        float trueScale = 0.01f * scaleFactor;
        fillPaint.setTextSize(40f * trueScale);
        strokePaint.setTextSize(40f * trueScale);
        strokePaint.setStrokeWidth(6f * trueScale);
    }

    //Draw onto the back face and swap
    public void renderAndSwap() {
        // The first call leaves back null after the swap, and a second bitmap is made on the next
        // call. After that the two alternate, so a bitmap from getFront is left alone by the next
        // call and redrawn by the one after.
        if (back == null)
            back = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(back);
        back.eraseColor(Color.TRANSPARENT);

        // Baselines start at 40 and step by 51, so the tenth sits at 499, inside the 512 height at
        // the default size.
        int offy = 40;
        for (int i = 0; i < 10; i++) {
            if (lines[i] == null)
                break;
            canvas.drawText(lines[i], 5f, offy, strokePaint);
            canvas.drawText(lines[i], 5f, offy, fillPaint);
            offy += 51;
        }

        Bitmap temp = front;
        front = back;
        back = temp;
    }

    /**
     * Places the local VertexQuad inside the sprite's bounds.
     *
     * @param sprite   The region to place the text in
     * @param fontSize Fraction of the sprite height by which the top edge is moved down
     */
    public void layoutBounds(SpriteState sprite, float fontSize) {
        float w = sprite.getWidth();
        float h = sprite.getHeight() * fontSize;
        float pad = w * 0.02f;

        // This reads the sprite's quad, so the sprite must already be laid out. Both sides are
        // inset by 2% of the width and the bottom by 5.
        quad.setTexCoords(
                sprite.getLeft() + pad, sprite.getTop() + h, // Top Left
                sprite.getRight() - pad, sprite.getBottom() - 5f); // Bottom Right
    }
}
