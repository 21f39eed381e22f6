/*
 * GL texture loaded from a source that subclasses supply, either an ETC1 stream or a decoded
 * bitmap. upload creates the texture and stores its id, and calls onLoadFailed when that id ends
 * at 0. bind and reload both go through upload, but bind does so only while no texture exists yet.
 * Subclasses provide openStream and onLoadFailed, and may override loadBitmap and recycleBitmap to
 * supply and release pixels in another way.
 */
package app.render.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import app.gecko.helpers.GlDrawHelper;

public abstract class Texture implements RenderTarget {
    public boolean compressed;
    public boolean clampEdges;
    public int textureId;
    public int width;
    public int height;

    public Texture(boolean compressed, boolean clampEdges) {
        this.compressed = compressed;
        this.clampEdges = clampEdges;
    }

    /**
     * texId stays 0 on any failure and textureId is always overwritten with it; force deletes the
     * previous texture first.
     */
    public final void upload(boolean force) {
        int texId = 0;
        if (force && this.textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        }

        if (this.compressed) {
            InputStream stream = null;
            try {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                texId = textures[0];
                if (texId == 0) {
                    throw new RuntimeException("Failed to create texture");
                }

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);

                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, this.clampEdges ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, this.clampEdges ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT);

                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

                stream = openStream();

                // ETC1Util falls back to decoding into RGB 5-6-5 when the device lacks ETC1
                // support, so the same stream works in both cases.
                ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, stream);
            } catch (Exception e) {
                // A failure deletes the partly built texture, so no unused GL object is left and
                // the id ends at 0.
                if (texId != 0) {
                    GLES20.glDeleteTextures(1, new int[]{texId}, 0);
                }
                texId = 0;
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ignored) {
                }
            }
        } else {
            Bitmap bitmap = null;
            boolean loaded = false;
            try {
                Matrix matrix = new Matrix();
                // Flips the rows vertically, because GL textures start at the bottom row while
                // Android bitmaps start at the top row.
                matrix.postScale(1.0F, -1.0F);
                // A null bitmap throws on getWidth inside this try, so loaded stays false and the
                // upload ends with id 0.
                Bitmap tmp = loadBitmap();
                this.width = tmp.getWidth();
                this.height = tmp.getHeight();
                bitmap = Bitmap.createBitmap(tmp, 0, 0, this.width, this.height, matrix, true);
                // The source bitmap is released through recycleBitmap once it has been copied,
                // which lets subclasses keep their bitmap.
                recycleBitmap(tmp);
                loaded = true;
            } catch (Exception e) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            if (loaded) {
                texId = GlDrawHelper.createTexture(GLES20.GL_TEXTURE_2D, bitmap.getWidth(), bitmap.getHeight(), this.clampEdges);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                // The GL texture now holds the pixels, so the flipped copy is freed immediately.
                bitmap.recycle();
            }
        }

        this.textureId = texId;
        if (texId == 0) {
            onLoadFailed();
        }
    }

    @Override
    public void reload() {
        upload(false);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void bind() {
        if (this.textureId == 0) {
            upload(false);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
    }

    public Bitmap loadBitmap() {
        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = openStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled set to false keeps the asset's pixel size instead of scaling it for screen
            // density.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (Exception e) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }

    public void recycleBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    public abstract InputStream openStream();
    public abstract void onLoadFailed();
}
