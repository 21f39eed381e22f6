/*
 * Offscreen render target made of a colour texture attached to a GL framebuffer, created lazily on
 * the first bind or on reload. All GLES20 calls here must run on the thread that owns the GL
 * context.
 */
package app.render.texture;

import android.opengl.GLES20;

import app.gecko.helpers.GlDrawHelper;

public class FrameBuffer implements RenderTarget {
    public int framebufferId;
    public int textureId;
    public int width;
    public int height;

    public FrameBuffer(int width, int height) {
        // Only stores the size; no GL objects exist until bind or reload is called.
        if (width < 1 || height < 1) {
            throw new RuntimeException("Can't have a NormalFrameBuffer with width or height <= 0");
        }

        this.width = width;
        this.height = height;
    }

    public final void createFramebuffer(boolean force) {
        int frameBuffer = 0;
        // With force, the old framebuffer and texture are deleted first. Without force, the new
        // ids replace the stored ones and nothing is deleted.
        if (force && this.framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{this.framebufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        }

        this.textureId = GlDrawHelper.createTexture(GLES20.GL_TEXTURE_2D, this.width, this.height, true);

        int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        frameBuffer = fb[0];
        // The new framebuffer stays bound after this method returns. An incomplete framebuffer
        // leaves framebufferId at 0, while textureId still holds the new texture.
        if (frameBuffer != 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureId, 0);
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                frameBuffer = 0;
            }
        }

        this.framebufferId = frameBuffer;
    }

    @Override
    public void reload() {
        // reload does not delete any existing objects before creating new ones.
        createFramebuffer(false);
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
            createFramebuffer(false);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Reallocates the storage of the attached texture with no pixel data, so the framebuffer
        // keeps using the same texture id; the texture stays bound afterwards.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }
}
