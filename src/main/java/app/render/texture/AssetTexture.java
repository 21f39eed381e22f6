/*
 * Texture loaded from an app asset path. Paths ending in .pkm take the compressed ETC1 branch of
 * Texture.upload, and all other paths are decoded as bitmaps.
 */
package app.render.texture;

import android.content.Context;

import java.io.InputStream;

public class AssetTexture extends Texture {
    public String assetPath;
    public Context context;

    public AssetTexture(Context context, String assetPath, boolean clampEdges) {
        super(assetPath.endsWith(".pkm"), clampEdges);
        this.context = context;
        this.assetPath = assetPath;
    }

    @Override
    public InputStream openStream() {
        try {
            // Any failure, such as a missing asset, returns null. For a bitmap asset, that makes
            // loadBitmap return null and the upload end with texture id 0.
            return context.getAssets().open(assetPath);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onLoadFailed() {

    }
}
