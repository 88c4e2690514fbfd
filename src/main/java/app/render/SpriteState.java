/*
 * Animates a sprite's centre and size from start to end values, with an optional delay before
 * motion begins, and writes the result into its VertexQuad as a rectangle around base + centre *
 * scale. update() is called each frame. The edge and size getters read back from that laid-out
 * quad, so they reflect the last layout, scale included, not the raw interpolated values.
 */
package app.render;

/**
 * Animated sprite: its centre and size are interpolated over time and laid out
 * into a VertexQuad relative to a base point and a scale.
 */
public class SpriteState {
    public final VertexQuad quad = new VertexQuad();
    public int zIndex = 0, index = -1;
    public int columns = 0, rows = 0;
    public float startX = 0f, startY = 0f, startWidth = 0f, startHeight = 0f,
            endX = 0f, endY = 0f, endWidth = 0f, endHeight = 0f;
    public long duration = 0L, startTime = 0L;
    private float width = 0f, height = 0f, x = 0f, y = 0f;
    private long delay = 0L;

    private void layout(float baseX, float baseY, float scale) {
        baseX = baseX + (x * scale);
        baseY = baseY + (y * scale);
        // Example: base (100, 50), centre (2, 1), scale 10 and size 4 x 2 give a rectangle from
        // (100, 50) to (140, 70).
        float half = 0.5f * scale;
        float halfW = width * half;
        float halfH = height * half;

        quad.setTexCoords(baseX - halfW, baseY - halfH, baseX + halfW, baseY + halfH);
    }

    public float getBottom() {
        // Index 7 is the bottom edge in the quad's 12-float layout, as 0, 1 and 3 are left, top
        // and right.
        return quad.getTexCoord(7);
    }

    public void snapTo(float baseX, float baseY, float scale) {
        duration = -1L;
        x = endX;
        y = endY;
        width = endWidth;
        height = endHeight;
        layout(baseX, baseY, scale);
    }

    public boolean isValid() {
        return ((width > 0f) && (height > 0f) && (columns > 0) && (rows > 0));
    }

    public float getLeft() {
        return quad.getTexCoord(0);
    }

    public float getRight() {
        return quad.getTexCoord(3);
    }

    public float getTop() {
        return quad.getTexCoord(1);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void update(long now, float baseX, float baseY, float scale) {
        if (duration < 0L) {
            snapTo(baseX, baseY, scale);
            return;
        } else if (startTime < 0L) {
            startTime = now;
            x = startX;
            y = startY;
            width = startWidth;
            height = startHeight;

            if (delay <= 0L) {
                layout(baseX, baseY, scale);
                return;
            } else {
                // The delay is consumed once: startTime is pushed ahead and delay set to -1. Until
                // that time arrives, update returns early without laying out the quad.
                startTime = now + delay;
                delay = -1L;
            }
        }

        long total = now - startTime;

        if (total < 0L) {
            return;
        } else if (duration < total) {
            snapTo(baseX, baseY, scale);
            return;
        }

        float factor = (float) total / (float) duration;

        x = startX + (endX - startX) * factor;
        y = startY + (endY - startY) * factor;
        width = startWidth + (endWidth - startWidth) * factor;
        height = startHeight + (endHeight - startHeight) * factor;

        layout(baseX, baseY, scale);
    }

    public float getHeight() {
        return quad.getTexCoord(7) - quad.getTexCoord(1);
    }

    public float getWidth() {
        return quad.getTexCoord(3) - quad.getTexCoord(0);
    }
}
