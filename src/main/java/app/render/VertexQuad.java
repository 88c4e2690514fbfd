/*
 * Keeps two rectangles in corner order top-left, top-right, bottom-left, bottom-right: an 8-float
 * array written by setVertices() and a 12-float array written by setTexCoords(). Each array is
 * copied into its own direct FloatBuffer. The buffers are created on the first write and rewritten
 * in place, so the getters return the same buffer object every time.
 */
package app.render;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A quad as a triangle strip of four corners: top-left, top-right, bottom-left, bottom-right.
 * Holds the corners as 2D coordinates (8 floats) and as 3D coordinates (12 floats, z left at 0),
 * each mirrored into a direct buffer for use with GLES20.GL_TRIANGLE_STRIP.
 */
public class VertexQuad {
    private final float[] vertices = new float[8];
    /**
     * Corner k occupies indices 3k to 3k+2, so left, top, right and bottom are readable at 0, 1, 3
     * and 7; slots 2, 5, 8 and 11 are never written.
     */
    private final float[] texCoords = new float[12];
    private FloatBuffer vertexBuffer = null;
    private FloatBuffer texBuffer = null;

    public VertexQuad() {
        setTexCoords(0f, 0f, 1f, 1f);
        reset();
    }

    public void reset() {
        setVertices(0f, 0f, 1f, 1f);
    }

    public void setVertices(float left, float top, float right, float bottom) {
        vertices[0] = vertices[4] = left;
        vertices[1] = vertices[3] = top;
        vertices[2] = vertices[6] = right;
        vertices[5] = vertices[7] = bottom;

        if (vertexBuffer == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
            // Native order lets OpenGL read the floats as stored; ByteBuffer defaults to
            // big-endian.
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
        }

        ((Buffer) vertexBuffer).position(0);
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
    }

    public void setTexCoords(float left, float top, float right, float bottom) {
        texCoords[0] = texCoords[6] = left;
        texCoords[1] = texCoords[4] = top;
        texCoords[3] = texCoords[9] = right;
        texCoords[7] = texCoords[10] = bottom;

        if (texBuffer == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(texCoords.length * 4);
            bb.order(ByteOrder.nativeOrder());
            texBuffer = bb.asFloatBuffer();
        }

        ((Buffer) texBuffer).position(0);
        texBuffer.put(texCoords);
        ((Buffer) texBuffer).position(0);
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public float getTexCoord(int index) {
        return texCoords[index];
    }

    public FloatBuffer getTexCoordBuffer() {
        return texBuffer;
    }
}
