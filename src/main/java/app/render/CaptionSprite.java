/*
 * Places a caption quad and a small overlay quad relative to a SpriteState box, and draws the
 * caption text into a reusable 512x64 bitmap. placeCaption() and placeOverlay() read the box's
 * laid-out edges, so the box must have been updated first; setFrameUv() and resetQuad() write the
 * quad's other coordinate set.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import app.ui.DisplayGlobals;

public class CaptionSprite {
    public final VertexQuad quad = new VertexQuad();
    private static final float stepSize = DisplayGlobals.dpToPx(120f);
    private static final float limitSize = DisplayGlobals.dpToPx(280f);
    public int index;
    public String text = null;
    public int column = -1, row = -1, slot = -1;
    private Bitmap bitmap = null;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void resetQuad() {
        quad.setVertices(0f, 0f, 1f, 1f);
    }

    public void placeCaption(SpriteState box, float alpha) {
        float w = box.getWidth();
        // h is the height-to-width ratio, so multiplying it later by a possibly compressed w keeps
        // the box's aspect.
        float h = box.getHeight() / w;

        // Widths beyond the limit grow with the square root of the excess, never more than the excess
        if (alpha == 0f && w > limitSize) {
            float extraW = w - limitSize;
            // In dp terms, an excess of 30 gives sqrt(30/120)*120 = 60, so the excess stays 30; an
            // excess of 480 gives 240, so w becomes 280 + 240.
            float scaledW = (float) Math.sqrt(extraW / stepSize) * stepSize;
            extraW = (scaledW > extraW) ? extraW : scaledW;

            w = limitSize + extraW;
        }

        float offX = w * 0.02f;
        float offY = w * h * alpha;
        float textW = w * 0.82f;
        float textH = w * 0.11f;

        float x = box.getLeft() + offX, y = box.getTop() - offY;
        quad.setTexCoords(x, y, (x + textW), (y + textH));
    }

    public void renderText() {

        if (text == null || text.isEmpty())
            return;

        if (bitmap == null)
            bitmap = Bitmap.createBitmap(512, 64, Bitmap.Config.ARGB_8888);

        TextPaint bg = new TextPaint();
        bg.setAntiAlias(true);
        bg.setColor(Color.WHITE);
        bg.setTextSize(38f);

        TextPaint fg = new TextPaint();
        fg.setAntiAlias(true);
        fg.setColor(Color.BLACK);
        fg.setTextSize(38f);
        fg.setStrokeWidth(5f);
        fg.setStyle(Paint.Style.STROKE);

        // Puts the text's top 40% of the way into the space left over in the 64-pixel-high bitmap;
        // ascent is negative, so subtracting it moves from the top of the text down to the
        // baseline.
        float offset = (bg.ascent() + 64f - bg.descent()) * 0.4f - bg.ascent();
        bitmap.eraseColor(Color.TRANSPARENT);

        Canvas texCanvas = new Canvas(bitmap);
        // The black stroke goes down first and the white fill over it, leaving an outline round
        // each glyph.
        texCanvas.drawText(text, 10f, offset, fg);
        texCanvas.drawText(text, 10f, offset, bg);
    }

    public void setFrameUv(int frame) {
        float left, right;

        if (frame < 0) {
            left = 40f / 64f;
            right = 44f / 64f;
        } else {
            // Each frame is a 1/16-wide column, so frame 3 spans 0.1875 to 0.25; a negative frame
            // selects the fixed strip 0.625 to 0.6875.
            left = frame * (1f / 16f);
            right = left + (1f / 16f);
        }

        quad.setVertices(left, 0f, right, 1f);
    }

    public void placeOverlay(SpriteState box, float baseX, float baseY) {
        float w = box.getWidth();
        float h = box.getHeight() / w;

        // Widths beyond the limit grow with the square root of the excess, never more than the excess
        if (baseY == 0f && w > limitSize) {
            float extraW = w - limitSize;
            float scaledW = (float) Math.sqrt(extraW / stepSize) * stepSize;
            extraW = (scaledW > extraW) ? extraW : scaledW;

            w = limitSize + extraW;
        }

        h = w * h;
        float thumbW = w * 0.044f;

        // Starts seven thumb widths plus a 2% pad in from the right edge and steps 82% of a thumb
        // width per baseX; with w 1000, thumbW is 44 and x is right - 328 + baseX * 36.08.
        float x = box.getRight() - ((w * 0.02f) + (7f * thumbW)) + (baseX * thumbW * 0.82f);
        float y = box.getTop() + (h * 0.001f) - (h * baseY);
        quad.setTexCoords(x, y, x + thumbW, y + (w * 0.1f));
    }
}
