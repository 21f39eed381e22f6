package app.vr.input;

import app.cursor.TouchInput;
import app.render.texture.BitmapTexture;

/**
 * Hands the system arrow icon's bitmap to a BitmapTexture.
 */
public class BitmapHolder implements BitmapTexture.BitmapSource {
    /**
     * The cursor icon whose bitmap is handed out; it is set once, at construction.
     */
    public final TouchInput.CursorIcon holder;

    public BitmapHolder(TouchInput.CursorIcon holder) {
        this.holder = holder;
    }
}
