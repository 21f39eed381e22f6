/*
 * Texture whose pixels come from an already decoded bitmap rather than from a stream. The
 * compressed flag is false, so Texture.upload never reaches openStream.
 */
package app.render.texture;

import android.graphics.Bitmap;

import app.vr.input.BitmapHolder;

import java.io.InputStream;

public class BitmapTexture extends Texture {
    public BitmapSource source;

    public interface BitmapSource {
    }

    public BitmapTexture(BitmapSource source, boolean clampEdges) {
        super(false, clampEdges);
        this.source = source;
    }

    @Override
    public Bitmap loadBitmap() {
        // source must be a BitmapHolder, otherwise this line throws ClassCastException.
        return ((BitmapHolder)source).holder.bitmap;
    }

    @Override
    public void recycleBitmap(Bitmap bitmap) {
        if ((BitmapHolder)source == null)
            throw new NullPointerException();
    }

    @Override
    public InputStream openStream() {
        return null;
    }

    @Override
    public void onLoadFailed() {

    }
}
