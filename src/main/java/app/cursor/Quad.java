/*
 * Describes a rectangle as four vertices and two triangles, kept in direct buffers in native byte
 * order for GL vertex attributes. The constructor allocates every buffer once and fills the fixed
 * index buffer. setRect can be called again to rewrite positions and texture coordinates in place
 * without reallocating. A second texture coordinate set, swapping v between vertex pairs, is kept
 * for drawing the image flipped vertically.
 */
package app.cursor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Quad {
    /**
     * Unit corners from -1 to 1 in order top-left, bottom-left, bottom-right, top-right, all at z
     * = -1.
     */
    public static float[] POSITION_COORDS = new float[]{-1.0f, 1.0f, -1.0f, -1.0f, -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f};
    /**
     * Texture coordinates for the same corner order, with v growing downward, so the top-left
     * vertex samples (0, 0).
     */
    public static float[] TEX_COORDS = new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    /**
     * Two triangles, 0-1-2 and 0-2-3, share the 0-2 diagonal.
     */
    public static short[] INDICES = new short[]{0, 1, 2, 0, 2, 3};
    public FloatBuffer flippedTexBuffer;
    public float[] flippedTexData;
    /**
     * Stored as passed; since the unit corners span -1 to 1, the drawn quad is twice this wide and
     * high.
     */
    public float height;
    public ShortBuffer indexBuffer;
    public FloatBuffer positionBuffer;
    public float[] positionData = new float[12];
    public FloatBuffer texCoordBuffer;
    public float[] texCoordData = new float[8];
    public float width;

    /**
     * Uses the full texture from 0 to 1 with no position or depth offset.
     */
    public Quad(float width, float height, float depth) {
        this(width, height, depth, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f);
    }

    public void setRect(float width, float height, float depth, float x, float y, float tX, float texW, float texH, float texX, float texY) {
        int i;
        this.width = width;
        this.height = height;
        // Example: width 2, height 1, depth 1, x = y = tX = 0 turns the first corner (-1, 1, -1)
        // into (-2, 1, -1). z is always -depth + tX.
        for (i = 0; i < this.positionData.length; i += 3) {
            this.positionData[i] = (POSITION_COORDS[i] * width) + x;
            this.positionData[i + 1] = (POSITION_COORDS[i + 1] * height) + y;
            this.positionData[i + 2] = (POSITION_COORDS[i + 2] * depth) + tX;
        }
        // Example: texW 0.5 and texX 0.25 make u run from 0.25 to 0.75.
        for (i = 0; i < this.texCoordData.length; i += 2) {
            this.texCoordData[i] = (TEX_COORDS[i] * texW) + texX;
            this.texCoordData[i + 1] = (TEX_COORDS[i + 1] * texH) + texY;
        }
        for (i = 0; i < this.texCoordData.length; i += 2) {
            this.flippedTexData[i] = this.texCoordData[i];
        }
        // Vertices 0 and 1 trade v, as do 2 and 3, which mirrors the image top to bottom. With the
        // defaults, vertex 0 gets v = 1 and vertex 1 gets v = 0.
        this.flippedTexData[1] = this.texCoordData[3];
        this.flippedTexData[3] = this.texCoordData[1];
        this.flippedTexData[5] = this.texCoordData[7];
        this.flippedTexData[7] = this.texCoordData[5];
        ((Buffer) this.positionBuffer).clear();
        // clear() resets the position so put writes from index 0. The position(0) after it rewinds
        // the buffer so GL reads all the new data from the start.
        this.positionBuffer.put(this.positionData);
        ((Buffer) this.positionBuffer).position(0);
        ((Buffer) this.texCoordBuffer).clear();
        this.texCoordBuffer.put(this.texCoordData);
        ((Buffer) this.texCoordBuffer).position(0);
        ((Buffer) this.flippedTexBuffer).clear();
        this.flippedTexBuffer.put(this.flippedTexData);
        ((Buffer) this.flippedTexBuffer).position(0);
    }

    public Quad(float width, float height, float depth, float x, float y, float tX, float texW, float texH, float texX, float texY) {
        // Must be allocated before setRect, which writes into it. The field initialisers have
        // already made positionData 12 floats and texCoordData 8 floats.
        this.flippedTexData = new float[this.texCoordData.length];
        // Four bytes per float and two per short. Native byte order is what GL expects from client
        // buffers.
        ByteBuffer vBB = ByteBuffer.allocateDirect(this.positionData.length * 4);
        vBB.order(ByteOrder.nativeOrder());
        this.positionBuffer = vBB.asFloatBuffer();
        ByteBuffer tBB = ByteBuffer.allocateDirect(this.texCoordData.length * 4);
        tBB.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = tBB.asFloatBuffer();
        tBB = ByteBuffer.allocateDirect(this.flippedTexData.length * 4);
        tBB.order(ByteOrder.nativeOrder());
        this.flippedTexBuffer = tBB.asFloatBuffer();
        ByteBuffer iBB = ByteBuffer.allocateDirect(INDICES.length * 2);
        iBB.order(ByteOrder.nativeOrder());
        this.indexBuffer = iBB.asShortBuffer();
        this.indexBuffer.put(INDICES);
        ((Buffer) this.indexBuffer).position(0);
        // Index data is written only here. setRect later rewrites the position and texture buffers
        // but never the indices.
        setRect(width, height, depth, x, y, tX, texW, texH, texX, texY);
    }
}
